/*
 * Chooses which spans go to the platform and hands them to a batch processor that wraps the given
 * exporter and runs every five seconds. onStart copies the experiment execution id from the
 * current baggage onto the span and skips spans that have no such entry or whose RPC message type
 * is Ping or Pong. onEnd forwards only spans that carry the copied attribute and are not Ping or
 * Pong. shutdown and forceFlush go straight to the batch processor.
 */
package com.altatro.otel.service;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import io.opentelemetry.semconv.incubating.RpcIncubatingAttributes;

import java.time.Duration;
import java.util.Set;

public class SpansToAltatroPlatformSpanProcessor implements SpanProcessor {
    private static final Set<String> IGNORED_MESSAGE_TYPES = Set.of("Ping","Pong");
    /**
     * One key names both the baggage entry and the span attribute, and the exporter groups spans
     * on it.
     */
    public static final String EXPERIMENT_EXECUTION_ID = "experiment.execution.id";

    private final BatchSpanProcessor batchSpanProcessor;

    public SpansToAltatroPlatformSpanProcessor(SpanExporter toAltatroPlatformSpanExporter) {
        this.batchSpanProcessor = BatchSpanProcessor
                .builder(toAltatroPlatformSpanExporter)
                .setScheduleDelay(Duration.ofSeconds(5))
                .build();
    }

    @Override
    public boolean isStartRequired() {
        return true;
    }

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span) {
        // Reads the baggage of the calling thread's current context, not parentContext.
        Baggage baggage = Baggage.current();
        String experimentExecutionId = baggage.getEntryValue(EXPERIMENT_EXECUTION_ID);
        if (experimentExecutionId == null) {
            return;
        }
        // Also checked in onEnd, which catches spans whose message type was set after start.
        if (isIgnoredMessageType(span)) {
            return;
        }

        span.setAttribute(EXPERIMENT_EXECUTION_ID, experimentExecutionId);
        if (batchSpanProcessor.isStartRequired()) {
            batchSpanProcessor.onStart(parentContext, span);
        }
    }

    private boolean isIgnoredMessageType(ReadableSpan span) {
        String attribute = span.getAttribute(RpcIncubatingAttributes.RPC_MESSAGE_TYPE);
        return attribute != null && IGNORED_MESSAGE_TYPES.contains(attribute);
    }

    @Override
    public boolean isEndRequired() {
        return true;
    }

    @Override
    public void onEnd(ReadableSpan span) {
        if (isIgnoredMessageType(span)) {
            return;
        }
        // Only spans tagged in onStart reach the batch, so untagged spans never get to the
        // exporter.
        if (span.getAttribute(AttributeKey.stringKey(EXPERIMENT_EXECUTION_ID)) != null) {
            batchSpanProcessor.onEnd(span);
        }
    }

    @Override
    public CompletableResultCode shutdown() {
        return batchSpanProcessor.shutdown();
    }

    @Override
    public CompletableResultCode forceFlush() {
        return batchSpanProcessor.forceFlush();
    }
}
