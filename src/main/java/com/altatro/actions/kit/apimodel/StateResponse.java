package com.altatro.actions.kit.apimodel;

import com.fasterxml.jackson.databind.JsonNode;
import com.altatro.extensions.common.model.ActionKitError;
import com.altatro.extensions.common.model.Artifact;
import com.altatro.extensions.common.model.Message;
import com.altatro.extensions.common.model.MessageAndArtifactsAndMetricsResponse;
import com.altatro.extensions.common.model.Metric;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.lang.Nullable;

/** for prepare and start responses: the new action state plus messages, artifacts and metrics */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class StateResponse extends MessageAndArtifactsAndMetricsResponse {

  /**
   * Opaque JSON the agent hands back to the extension on the next call; null keeps the previous
   * state.
   */
  @Getter
  @Nullable
  private final JsonNode state;

  /**
   * state may be null; the other values go to the superclass unchanged. Equality and hashCode
   * cover both the state and the inherited fields, so two responses differing only in state are
   * unequal.
   */
  public StateResponse(
      JsonNode state,
      ActionKitError error,
      List<Message> messages,
      List<Artifact> artifacts,
      List<Metric> metrics) {
    super(error, messages, artifacts, metrics);
    this.state = state;
  }
}
