package com.altatro.preflight.apimodel;

import com.altatro.extensions.common.model.ActionKitError;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Status of a running pre-flight: whether it has finished, an optional message, and an optional
 * error that ends the pre-flight.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class StatusResponse extends StateResponse {
  @Getter
  @Nullable
  private final String message;
  @Getter
  private final boolean completed;

  /**
   * These names map JSON properties to constructor arguments, so Jackson can fill the final fields
   * without setters.
   */
  @ConstructorProperties({"error", "message", "completed"})
  public StatusResponse(@Nullable ActionKitError error, @Nullable String message, boolean completed) {
    // The error is held in StateResponse; callSuper brings it into equals and toString.
    super(error);
    this.message = message;
    this.completed = completed;
  }
}
