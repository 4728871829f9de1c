package com.altatro.preflight.apimodel;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A POST request will be sent to this endpoint to query the current status of the pre-flight.
 * The HTTP body of the POST request will be a JSON payload with the following format:
 * <pre>
 * {
 *   "preflightActionExecutionId": "⟨UUID⟩"
 * }
 * </pre>
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"preflightActionExecutionId"})))
public class StatusRequest {
  /**
   * <strong>Required.</strong> The unique ID of this pre-flight check execution.
   */
  @NotNull
  private final UUID preflightActionExecutionId;
}
