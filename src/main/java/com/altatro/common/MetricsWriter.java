/*
 * Takes the MetricListener that a metrics-producing component is wired to.
 */
package com.altatro.common;

public interface MetricsWriter {
  void setMetricsListener(MetricListener metricListener);
}
