package com.altatro.common;

import java.time.Instant;

/**
 * Source of the current time, possibly corrected by the offset to the platform clock.
 */
@FunctionalInterface
public interface SyncedTime {
  /**
   * For elapsed time, use Uptime, which ignores clock changes.
   */
  Instant now();
}
