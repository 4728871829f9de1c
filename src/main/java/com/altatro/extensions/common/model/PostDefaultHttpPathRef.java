package com.altatro.extensions.common.model;

/**
 * HTTP path reference with POST as the default method
 */
public class PostDefaultHttpPathRef extends HttpPathRef {
	/**
	 * A null method falls back to POST.
	 */
	public PostDefaultHttpPathRef(final String method, final String path) {
		super(method != null ? method : "POST", path);
	}
}
