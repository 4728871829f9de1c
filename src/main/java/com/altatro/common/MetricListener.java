/*
 * Receives metrics one at a time; NOOP ignores them.
 */
package com.altatro.common;

public interface MetricListener {
  MetricListener NOOP = metric -> {};

  void accept(Metric metric);
}
