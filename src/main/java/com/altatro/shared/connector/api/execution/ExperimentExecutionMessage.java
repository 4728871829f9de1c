package com.altatro.shared.connector.api.execution;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A message on the experiment channel, in both directions. The {@code type} property holds the
 * simple class name; it is written on every message, also on the actions nested in {@link
 * PrepareExperimentExecution}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
  // platform -> agent
  @JsonSubTypes.Type(value = PrepareExperimentExecution.class, name = "PrepareExperimentExecution"),
  @JsonSubTypes.Type(value = ExecuteAction.class, name = "ExecuteAction"),
  @JsonSubTypes.Type(
      value = ExperimentExecutionSuccessful.class,
      name = "ExperimentExecutionSuccessful"),
  @JsonSubTypes.Type(value = ExperimentExecutionFailed.class, name = "ExperimentExecutionFailed"),
  @JsonSubTypes.Type(value = ExperimentExecutionErrored.class, name = "ExperimentExecutionErrored"),
  @JsonSubTypes.Type(
      value = ExperimentExecutionCanceled.class,
      name = "ExperimentExecutionCanceled"),
  // both ways
  @JsonSubTypes.Type(value = Ping.class, name = "Ping"),
  @JsonSubTypes.Type(value = Pong.class, name = "Pong"),
  // agent -> platform
  @JsonSubTypes.Type(value = EnrollAgent.class, name = "EnrollAgent"),
  @JsonSubTypes.Type(value = ExperimentPrepared.class, name = "ExperimentPrepared"),
  @JsonSubTypes.Type(
      value = ExperimentPreparationFailed.class,
      name = "ExperimentPreparationFailed"),
  @JsonSubTypes.Type(value = ActionStarted.class, name = "ActionStarted"),
  @JsonSubTypes.Type(value = ActionCompleted.class, name = "ActionCompleted"),
  @JsonSubTypes.Type(value = ActionCanceled.class, name = "ActionCanceled"),
  @JsonSubTypes.Type(value = ActionFailed.class, name = "ActionFailed"),
  @JsonSubTypes.Type(value = ActionErrored.class, name = "ActionErrored")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public interface ExperimentExecutionMessage {}
