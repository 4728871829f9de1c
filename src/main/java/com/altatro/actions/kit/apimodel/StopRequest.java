package com.altatro.actions.kit.apimodel;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Data;

/**
 * Lombok generates a constructor over the final fields, along with getters, equals, hashCode and
 * toString.
 */
@Data
public class StopRequest {
  /** This is the execution id of the execution that should be stopped. */
  @NotNull
  private final UUID executionId;

  /**
   * The state is carried as opaque JSON.
   */
  private final JsonNode state;

  private final boolean canceled;
}
