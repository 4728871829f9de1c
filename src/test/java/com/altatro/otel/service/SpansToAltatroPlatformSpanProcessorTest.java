/*
 * Checks that shutting down SpansToAltatroPlatformSpanProcessor also shuts down the exporter it
 * was built with.
 */
package com.altatro.otel.service;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SpansToAltatroPlatformSpanProcessorTest {

  @Test
  void shutdownShutsTheBatchAndItsExporterDown() {
    SpanExporter exporter = mock(SpanExporter.class);
    // An unstubbed Mockito mock would answer shutdown() with null instead of a result code.
    when(exporter.shutdown()).thenReturn(CompletableResultCode.ofSuccess());

    new SpansToAltatroPlatformSpanProcessor(exporter).shutdown().join(5, TimeUnit.SECONDS);

    verify(exporter).shutdown();
  }
}
