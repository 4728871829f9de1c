package com.altatro.preflight.apimodel;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A POST request will be sent to this endpoint to start the pre-flight.
 * The HTTP body of the POST request will have the following format:
 * <pre>
 * {
 *   "preflightActionExecutionId": "⟨UUID⟩",
 *   "experimentExecution": { ⟨details about the run of the experiment that this pre-flight belongs to⟩ }
 * }
 * </pre>
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"preflightActionExecutionId", "experimentExecution"})))
public class StartRequest {
  /**
   * <strong>Required.</strong> The unique ID of this pre-flight execution.
   */
  @NotNull
  private final UUID preflightActionExecutionId;
  /**
   * Details about the run of the experiment that this pre-flight belongs to.
   */
  private final JsonNode experimentExecution;
}
