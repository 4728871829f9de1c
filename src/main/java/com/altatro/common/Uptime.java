package com.altatro.common;

import java.time.Duration;

/**
 * Immutable point on the monotonic clock (System.nanoTime), unaffected by wall-clock changes.
 * Only comparable within one JVM run.
 */
public final class Uptime {
  private final long nanos;

  private Uptime(long nanos) {
    this.nanos = nanos;
  }

  public static Uptime now() {
    return new Uptime(System.nanoTime());
  }

  public Uptime plus(Duration duration) {
    return new Uptime(nanos + duration.toNanos());
  }

  public Uptime minus(Duration duration) {
    return new Uptime(nanos - duration.toNanos());
  }

  /**
   * Time from this point to the other one; negative when the other lies before this one.
   */
  public Duration until(Uptime other) {
    // The subtraction wraps like isBefore, so spans across a nanoTime overflow stay correct while
    // under about 292 years.
    return Duration.ofNanos(other.nanos - nanos);
  }

  public Duration untilNow() {
    return until(now());
  }

  // Differences, not raw values, are compared, as System.nanoTime may overflow.
  public boolean isBefore(Uptime other) {
    // Example: nanos Long.MAX_VALUE and other Long.MIN_VALUE + 9, ten nanoseconds later after
    // wrapping, differ by -10, so this point is before the other.
    return nanos - other.nanos < 0;
  }

  public boolean isAfter(Uptime other) {
    return nanos - other.nanos > 0;
  }
}
