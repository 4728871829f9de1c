/*
 * Lets a config object supply the duration that ActionExecution passes to waitForEnd.
 */
package com.altatro.actions;

import java.time.Duration;

public interface WithDuration {
  Duration getDuration();
}
