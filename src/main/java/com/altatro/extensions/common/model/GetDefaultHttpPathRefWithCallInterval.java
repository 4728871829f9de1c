package com.altatro.extensions.common.model;

import jakarta.validation.Valid;

import java.time.Duration;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * HTTP path reference with GET as the default method and a call interval
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GetDefaultHttpPathRefWithCallInterval extends GetDefaultHttpPathRef {
	@Valid
	private final Duration callInterval;

	/**
	 * The method may be null and then becomes GET.
	 */
	public GetDefaultHttpPathRefWithCallInterval(final String method, final String path, final Duration callInterval) {
		super(method, path);
		this.callInterval = callInterval;
	}
}
