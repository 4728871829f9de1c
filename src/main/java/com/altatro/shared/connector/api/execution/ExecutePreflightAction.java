/*
 * Request to run one pre-flight by id and version, with the experiment execution kept as raw JSON;
 * not an ExperimentExecutionMessage, so no type property.
 */
package com.altatro.shared.connector.api.execution;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExecutePreflightAction {
  private UUID preflightActionExecutionId;
  private String preflightActionId;
  private String preflightActionVersion;
  private JsonNode experimentExecution;
}
