package com.altatro.extensions.common.model;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * File produced by an action; labels must be unique within one response.
 */
@Data
public class Artifact {
	/**
	 * Only non-null is checked; an empty label still passes.
	 */
	@NotNull
	private String label;
	/**
	 * Base64 encoded content.
	 */
	@NotNull
	private String data;
}
