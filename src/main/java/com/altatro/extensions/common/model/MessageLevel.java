/*
 * Severity levels for messages, listed from DEBUG up to ERROR.
 */
package com.altatro.extensions.common.model;

public enum MessageLevel {
	DEBUG,
	INFO,
	WARN,
	ERROR
}
