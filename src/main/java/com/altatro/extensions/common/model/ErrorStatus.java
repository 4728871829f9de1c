/*
 * Enumerates the two error states, FAILED and ERRORED, as plain constants.
 */
package com.altatro.extensions.common.model;

public enum ErrorStatus {
	FAILED,
	ERRORED
}
