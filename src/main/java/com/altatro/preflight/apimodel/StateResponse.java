package com.altatro.preflight.apimodel;

import com.altatro.extensions.common.model.ActionKitError;
import com.altatro.extensions.common.model.ErrorResponse;

import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Base response of the pre-flight actions API, carrying an optional error.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class StateResponse extends ErrorResponse {
  /**
   * A null error means the response carries no error.
   */
  public StateResponse(@Nullable ActionKitError error) {
    super(error);
  }

  /**
   * Equivalent to passing a null error; this is the success case.
   */
  public StateResponse() {
    super(null);
  }
}
