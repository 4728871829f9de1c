/*
 * Adds a completed flag, read through isCompleted, to the state, error, messages, artifacts and
 * metrics that the constructor passes unchanged to StateResponse. Equality and hashing cover the
 * parent's fields as well as completed, and toString includes the flag.
 */
package com.altatro.actions.kit.apimodel;

import com.fasterxml.jackson.databind.JsonNode;
import com.altatro.extensions.common.model.ActionKitError;
import com.altatro.extensions.common.model.Artifact;
import com.altatro.extensions.common.model.Message;
import com.altatro.extensions.common.model.Metric;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** for status responses (optionally with an error) */
@EqualsAndHashCode(callSuper = true)
@ToString
public class StatusResponse extends StateResponse {

  @Getter
  private final boolean completed;

  public StatusResponse(
      JsonNode state,
      ActionKitError error,
      List<Message> messages,
      List<Artifact> artifacts,
      List<Metric> metrics,
      boolean completed) {
    super(state, error, messages, artifacts, metrics);
    this.completed = completed;
  }
}
