/*
 * Contract for an action run once per target execution, typed by its config and by the state it
 * saves. Callers pass StartOptions to start, may call waitForEnd with a duration, and call stop
 * with the last state and a rollback flag; implementations report new state through the
 * stateCheckpoint consumer.
 */
package com.altatro.actions;

import com.instana.sdk.annotation.Span;
import com.altatro.shared.connector.api.execution.ExecutionContext;
import com.altatro.shared.connector.api.execution.MetricQuery;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public interface Action<CONFIG, STATE> {
  void start(StartOptions<CONFIG, STATE> options);

  @Span(value = "action.stop", type = Span.Type.INTERMEDIATE)
  void stop(UUID targetExecutionId, STATE actionState, boolean rollback);

  String getId();

  String getTargetType();

  TimeControl getTimeControl();

  Kind getKind();

  Class<CONFIG> getConfigClass();

  Class<STATE> getStateClass();

  @Span(value = "action.waitForEnd", type = Span.Type.INTERMEDIATE)
  void waitForEnd(
      UUID targetExecutionId,
      STATE actionState,
      Duration duration,
      Consumer<STATE> stateCheckpoint);

  /**
   * Bundles everything start needs for one target execution.
   */
  record StartOptions<CONFIG, STATE>(
      UUID targetExecutionId,
      String targetName,
      TargetAttributes targetAttributes,
      CONFIG config,
      List<MetricQuery> metricQueries,
      Consumer<STATE> stateCheckpoint,
      ExecutionContext executionContext) {}
}
