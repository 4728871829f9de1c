package com.altatro.extensions.common.exception;

/**
 * Unchecked failure while talking to an extension or converting values for it.
 */
public class ExtensionException extends RuntimeException {
	public ExtensionException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as cause for stack traces and logs.
	 */
	public ExtensionException(String message, Throwable cause) {
		super(message, cause);
	}
}
