package com.altatro.extensions.common.model;

/**
 * HTTP path reference with GET as the default method
 */
public class GetDefaultHttpPathRef extends HttpPathRef {
	/**
	 * A null method falls back to GET.
	 */
	public GetDefaultHttpPathRef(final String method, final String path) {
		super(method != null ? method : "GET", path);
	}
}
