package com.altatro.actions;

public enum TimeControl {
  /**
   * Execution time is one shot.
   */
  ONE_SHOT,

  /**
   * Execution time is controlled by action.
   */
  BY_ACTION,

  /**
   * Execution time is controlled by agent.
   */
  BY_AGENT
}
