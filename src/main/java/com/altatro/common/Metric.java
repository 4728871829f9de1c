/*
 * One metric sample: a timestamp plus label and value maps, filled through chained calls.
 */
package com.altatro.common;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class Metric {

  private final Instant ts;
  private final Map<String, String> labels;
  private final Map<String, BigDecimal> values;

  public Metric(Instant ts) {
    this(ts, null, null);
  }

  /**
   * Copies the given maps, or starts empty ones on null, so later label and value calls never
   * change the caller's maps.
   */
  public Metric(Instant ts, Map<String, String> labels, Map<String, BigDecimal> values) {
    this.ts = ts;
    this.labels = labels != null ? new HashMap<>(labels) : new HashMap<>();
    this.values = values != null ? new HashMap<>(values) : new HashMap<>();
  }

  /**
   * Null values are skipped, leaving any earlier entry for that name unchanged.
   */
  public Metric label(String name, String value) {
    if (value != null) {
      labels.put(name, value);
    }
    return this;
  }

  public Metric value(String name, BigDecimal value) {
    if (value != null) {
      values.put(name, value);
    }
    return this;
  }

}
