package com.altatro.extensions.common.model;

import lombok.Data;

/**
 * RFC 7807 style problem reported by an extension. A null or unknown status counts as ERRORED.
 */
@Data
public class ActionKitError {
	/**
	 * As in RFC 7807, type names the kind of problem, while title and detail are for humans.
	 */
	private String type;
	private String title;
	private String detail;
	private String instance;
	private ErrorStatus status;
}
