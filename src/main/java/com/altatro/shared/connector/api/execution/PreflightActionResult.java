package com.altatro.shared.connector.api.execution;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The state of one preflight action, updated by its listener and polled by the preflight checker
 * thread. {@code result} is volatile and written last, so a reader that sees a final result also
 * sees its message and detail.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PreflightActionResult {
  private UUID preflightActionExecutionId;
  private String preflightActionId;
  private String preflightActionVersion;
  private volatile PreflightActionOutcome result;
  private String message;
  private String detail;

  /**
   * Keep result as the last assignment: setting it first would let the checker see a final outcome
   * with a stale message or detail.
   */
  public void update(PreflightActionOutcome result, String message, String detail) {
    this.message = message;
    this.detail = detail;
    this.result = result;
  }

  /**
   * Ignored by Jackson so this derived flag is not written out as a running property.
   */
  @JsonIgnore
  public boolean isRunning() {
    // Only INITIALIZED and STARTED count as running; a null result does not.
    return result == PreflightActionOutcome.INITIALIZED || result == PreflightActionOutcome.STARTED;
  }

  public enum PreflightActionOutcome {
    INITIALIZED,
    STARTED,
    COMPLETED,
    CANCELED,
    FAILED,
    ERRORED
  }
}
