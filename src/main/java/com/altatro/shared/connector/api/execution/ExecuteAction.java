package com.altatro.shared.connector.api.execution;

import com.altatro.shared.connector.api.discovery.Target;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Also the element type of {@link PrepareExperimentExecution#getActions()}, where each element
 * carries the type id as well.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteAction implements ExperimentExecutionMessage {
  private UUID actionExecutionId;
  private UUID actionTargetExecutionId;
  private String actionId;
  /**
   * Id and version together select the action implementation to run.
   */
  private String actionVersion;
  private Target target;
  private ExecutionContext executionContext;
  /**
   * Untyped values, so numbers, strings and nested JSON all pass as they were sent.
   */
  private Map<String, Object> parameters;
  private List<MetricQuery> metricQueries;
}
