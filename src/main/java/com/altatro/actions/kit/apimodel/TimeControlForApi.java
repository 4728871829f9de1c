/*
 * Maps each time-control name accepted over the API to an internal TimeControl value, which
 * getInternalFormat returns.
 */
package com.altatro.actions.kit.apimodel;

import com.altatro.actions.TimeControl;

public enum TimeControlForApi {
  INSTANTANEOUS(TimeControl.ONE_SHOT),
  INTERNAL(TimeControl.BY_ACTION),
  EXTERNAL(TimeControl.BY_AGENT),
  /**
   * These deprecated names map onto the same three internal values as the constants above.
   */
  @Deprecated
  BY_ATTACK(TimeControl.BY_ACTION),
  @Deprecated
  BY_AGENT(TimeControl.BY_AGENT),
  @Deprecated
  ONE_SHOT(TimeControl.ONE_SHOT);

  private final TimeControl internalFormat;

  TimeControlForApi(TimeControl internalFormat) {
    this.internalFormat = internalFormat;
  }

  public TimeControl getInternalFormat() {
    return internalFormat;
  }
}
