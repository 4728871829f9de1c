/*
 * Reasons a run is canceled: platform, agent shutdown, failed liveness check or communication
 * error.
 */
package com.altatro.common;

public enum CancelReason {
  CANCELED_BY_PLATFORM,
  AGENT_SHUTDOWN,
  EXPERIMENT_LIVENESS_CHECK_FAILED,
  COMMUNICATION_ERROR
}
