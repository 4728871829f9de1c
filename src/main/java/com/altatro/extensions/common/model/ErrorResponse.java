/*
 * Response body carrying an optional ActionKitError, extended by responses that add further
 * payloads.
 */
package com.altatro.extensions.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.lang.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorResponse {

	@Nullable
	private ActionKitError error;
}
