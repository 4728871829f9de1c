/*
 * Reports an errored action run by its two execution ids, with message, detail and instance
 * describing the error.
 */
package com.altatro.shared.connector.api.execution;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agent to platform.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionErrored implements ExperimentExecutionMessage {
  private UUID actionExecutionId;
  private UUID actionTargetExecutionId;
  private String message;
  private String detail;
  private String instance;
}
