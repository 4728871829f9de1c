package com.altatro.shared.connector.api.execution;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agent to platform. The preflight results are null when preparing the actions failed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExperimentPreparationFailed implements ExperimentExecutionMessage {
  private String reason;
  /**
   * Check for null before iterating, as the class note allows it.
   */
  private List<PreflightActionResult> preflightActionResults;
}
