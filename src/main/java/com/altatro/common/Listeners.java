/*
 * Immutable bundle of one artifact, one metric and one log listener that implements all three
 * interfaces itself by forwarding. Start from NOOP and call the with methods, each of which
 * returns a new instance that replaces one listener and keeps the other two, so a caller can pass
 * a single object wherever any of the listener types is needed.
 */
package com.altatro.common;

import java.io.InputStream;
import java.time.Instant;
import java.util.Map;

public class Listeners implements MetricListener, ArtifactListener, LogListener {
  public static final Listeners NOOP = new Listeners(ArtifactListener.NOOP, MetricListener.NOOP, LogListener.NOOP);

  private final ArtifactListener artifactListener;
  private final MetricListener metricListener;
  private final LogListener logListener;

  private Listeners(ArtifactListener artifactListener, MetricListener metricListener, LogListener logListener) {
    this.artifactListener = artifactListener;
    this.metricListener = metricListener;
    this.logListener = logListener;
  }

  @Override
  public void notify(Map<String, InputStream> artifacts) {
    artifactListener.notify(artifacts);
  }

  @Override
  public void accept(Metric metric) {
    metricListener.accept(metric);
  }

  public Listeners withArtifactListener(ArtifactListener artifactListener) {
    return new Listeners(artifactListener, metricListener, logListener);
  }

  public Listeners withMetricListener(MetricListener metricListener) {
    return new Listeners(artifactListener, metricListener, logListener);
  }

  public Listeners withLogListener(LogListener logListener) {
    return new Listeners(artifactListener, metricListener, logListener);
  }

  /**
   * The convenience log methods run the interface defaults, which add the level and a null field
   * map and end in the five-argument message below, so every log call reaches logListener.
   */
  @Override
  public void infoMessage(String type, Instant instant, String message) {
    LogListener.super.infoMessage(type, instant, message);
  }

  @Override
  public void errorMessage(String type, Instant instant, String message) {
    LogListener.super.errorMessage(type, instant, message);
  }

  @Override
  public void message(String type, Instant timestamp, String level, String message) {
    LogListener.super.message(type, timestamp, level, message);
  }

  @Override
  public void message(String type, Instant timestamp, String level, String message, Map<String, String> fields) {
    logListener.message(type, timestamp, level, message, fields);
  }
}
