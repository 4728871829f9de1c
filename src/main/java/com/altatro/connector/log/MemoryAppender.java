/*
 * Keeps the most recent logging events in memory and, when a sink is set, forwards each one to it
 * as a formatted, masked line. Events are stored raw and formatted only when emitted or read, with
 * a read-write lock guarding the shared list.
 */
package com.altatro.connector.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import reactor.core.publisher.FluxSink;

public class MemoryAppender extends AppenderBase<ILoggingEvent> {

  public static final String LOGGER_NAME = "MEMORY";
  /**
   * With 500 events buffered, the 501st pushes out the oldest, so the list never holds more than
   * 500.
   */
  private static final int limit = 500;
  private final List<ILoggingEvent> events = new ArrayList<>();
  private final MaskingPatternLayout encoder;
  private FluxSink<String> sink;
  private final ReadWriteLock eventsLock = new ReentrantReadWriteLock();

  public MemoryAppender() {
    encoder = new MaskingPatternLayout();
    encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
    // The layout is given a context and started here so that append and getLogs can call doLayout
    // on it.
    encoder.setContext(new LoggerContext());
    encoder.start();
    setName(LOGGER_NAME);
  }

  public MemoryAppender(LoggerContext loggerContext) {
    this();
    setContext(loggerContext);
  }

  @Override
  public void stop() {
    super.stop();
    eventsLock.writeLock().lock();
    try {
      events.clear();
    } finally {
      eventsLock.writeLock().unlock();
    }
  }

  @Override
  protected void append(final ILoggingEvent e) {
    if (sink != null) {
      // The sink receives the line before the event is buffered, and outside the lock.
      sink.next(encoder.doLayout(e));
    }
    eventsLock.writeLock().lock();
    try {
      events.add(e);
      if (events.size() > limit) {
        events.removeFirst();
      }
    } finally {
      eventsLock.writeLock().unlock();
    }
  }

  public List<String> getLogs() {
    eventsLock.readLock().lock();
    try {
      // Formatting happens on each read, so every call re-runs the masking layout over all
      // buffered events.
      return events.stream().map(encoder::doLayout).toList();
    } finally {
      eventsLock.readLock().unlock();
    }
  }

  public void setSink(final FluxSink<String> sink) {
    this.sink = sink;
  }
}
