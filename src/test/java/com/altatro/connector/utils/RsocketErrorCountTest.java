/*
 * Checks that the rsocket.error counter, tagged with the route, rises once per error passed to a
 * consumer from wrapThrowable, and not when the consumer is created. The test re-inits the static
 * wrapper with its own registry. The fields capture the wrapper's mapper and registry by
 * reflection, and restore puts them back after each test.
 */
package com.altatro.connector.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** rsocket.error counts the errors that arrive, not the wrapping of a handler. */
class RsocketErrorCountTest {
  // The wrapper is static: an agent started in the same JVM gets its own registry back.
  private final Object agentObjectMapper = ReflectionTestUtils.getField(RsocketCommunicationWrapper.class, "objectMapper");
  /**
   * Read when the test instance is built, before the test replaces both values through init.
   */
  private final Object agentMeterRegistry = ReflectionTestUtils.getField(RsocketCommunicationWrapper.class, "meterRegistry");

  @AfterEach
  void restore() {
    RsocketCommunicationWrapper.init((ObjectMapper) agentObjectMapper, (MeterRegistry) agentMeterRegistry);
  }

  @Test
  void countsEachErrorThatArrives() {
    SimpleMeterRegistry meters = new SimpleMeterRegistry();
    RsocketCommunicationWrapper.init(new ObjectMapper(), meters);
    List<Throwable> handled = new ArrayList<>();

    Consumer<? super Throwable> onError = RsocketCommunicationWrapper.wrapThrowable(handled::add, "log");
    // Wrapping alone leaves the count at zero.
    assertThat(meters.counter("rsocket.error", "route", "log").count()).isZero();

    IllegalStateException error = new IllegalStateException("connection lost");
    onError.accept(error);
    // One accept gives exactly one count, and the error still reaches the wrapped handler
    // unchanged.
    assertThat(meters.counter("rsocket.error", "route", "log").count()).isEqualTo(1);
    assertThat(handled).containsExactly(error);
  }
}
