/*
 * An experiment execution message carrying two lists, the actions and the preflight actions.
 * Nothing here sets or checks either list, so either may be null.
 */
package com.altatro.shared.connector.api.execution;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrepareExperimentExecution implements ExperimentExecutionMessage {
  private List<ExecuteAction> actions;
  private List<ExecutePreflightAction> preflightActions;
}
