package com.altatro.extensions.common.model;

import jakarta.validation.Valid;

import java.time.Duration;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * HTTP path reference with POST as the default method and a call interval
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PostDefaultHttpPathRefWithCallInterval extends PostDefaultHttpPathRef {
	@Valid
	private final Duration callInterval;

	/**
	 * The method may be null and then becomes POST.
	 */
	public PostDefaultHttpPathRefWithCallInterval(final String method, final String path, final Duration callInterval) {
		super(method, path);
		this.callInterval = callInterval;
	}
}
