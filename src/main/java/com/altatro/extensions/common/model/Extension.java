/*
 * Immutable record of an extension's source, optional type and HTTP endpoint; its toString leaves
 * the type out when it is null.
 */
package com.altatro.extensions.common.model;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;

public record Extension(@NotNull String source,
												@Getter @Nullable ExtensionType type,
												@NotNull HttpEndpointRef httpEndpointRef) {
	@Override
	public String toString() {
		return "Extension{" +
			"source='" + source + '\'' +
			", httpEndpointRef=" + httpEndpointRef +
			(type != null ? ", type=" + type : "") +
			'}';
	}
}
