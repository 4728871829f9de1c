/*
 * Response that adds optional lists of messages, artifacts and metrics to the inherited error.
 * Each list may be null, but any elements present must be non-null and are validated recursively.
 * Equality also takes in the inherited error field.
 */
package com.altatro.extensions.common.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.lang.Nullable;

@Data
@EqualsAndHashCode(callSuper = true)
public class MessageAndArtifactsAndMetricsResponse extends ErrorResponse {
	@Nullable
	@Valid
	private final List<@NotNull Message> messages;
	@Nullable
	@Valid
	private final List<@NotNull Artifact> artifacts;
	@Nullable
	@Valid
	private final List<@NotNull Metric> metrics;

	public MessageAndArtifactsAndMetricsResponse(@Nullable ActionKitError error, @Nullable List<Message> messages, @Nullable List<Artifact> artifacts, @Nullable List<Metric> metrics) {
		super(error);
		this.messages = messages;
		this.artifacts = artifacts;
		this.metrics = metrics;
	}
}
