package com.altatro.preflight.apimodel;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A POST request to this endpoint will be sent to the extension to cancel a pre-flight.
 * The HTTP body of the POST request will be a JSON payload with the following format:
 * <pre>
 * {
 *   "preflightActionExecutionId": "⟨UUID⟩",
 *   "canceled": ⟨ true or false ⟩
 * }
 * </pre>
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"preflightActionExecutionId", "canceled"})))
public class CancelRequest {
  /**
   * <strong>Required.</strong> The unique ID of this pre-flight check execution.
   */
  @NotNull
  private final UUID preflightActionExecutionId;
  /**
   * <strong>Required.</strong> Whether the pre-flight was canceled.
   */
  private final boolean canceled;
}
