package com.altatro.extensions.common.model;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import org.springframework.lang.Nullable;

/**
 * HTTP method and path of an extension endpoint, relative to the extension's URL.
 */
@Data
public abstract class HttpPathRef {
	/**
	 * Null means no method was given.
	 */
	@Nullable
	private final String method;
	@NotBlank
	private final String path;

	/**
	 * Only subclasses create instances, and both fields are final.
	 */
	protected HttpPathRef(final String method, final String path) {
		this.method = method;
		this.path = path;
	}
}
