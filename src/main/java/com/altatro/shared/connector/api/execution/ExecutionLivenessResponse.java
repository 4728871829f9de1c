package com.altatro.shared.connector.api.execution;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * {@code ended} is null while the execution is still running.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExecutionLivenessResponse {
  /**
   * A plain string, so unknown states are not rejected.
   */
  private String state;
  private Instant ended;
}
