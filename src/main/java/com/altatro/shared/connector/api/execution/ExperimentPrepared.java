package com.altatro.shared.connector.api.execution;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agent to platform. The preflight results are null when the experiment has no preflight actions.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExperimentPrepared implements ExperimentExecutionMessage {
  /**
   * Readers must handle null here as well as an empty list.
   */
  private List<PreflightActionResult> preflightActionResults;
}
