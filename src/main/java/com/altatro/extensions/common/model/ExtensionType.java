/*
 * Kinds of extension; fromString upper-cases its input, so matching ignores letter case.
 */
package com.altatro.extensions.common.model;

public enum ExtensionType {
	ACTION,
	DISCOVERY,
	EVENT,
	ADVICE,
	PREFLIGHT;

	public static ExtensionType fromString(String string) {
		return valueOf(string.toUpperCase());
	}
}
