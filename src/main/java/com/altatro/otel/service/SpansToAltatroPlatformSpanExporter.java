/*
 * Sends finished spans to the platform over HTTP, one POST per experiment execution. export groups
 * the batch by the experiment execution id attribute and calls sendToPlatform for each group.
 * sendToPlatform serialises the spans as OTLP JSON on a virtual thread, posts them with the id as
 * a query parameter, retries failures and blocks for the outcome. The first group that fails ends
 * the export with a failure code, and the groups after it are not sent. flush and shutdown hold no
 * state and report success at once.
 */
package com.altatro.otel.service;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.exporter.internal.otlp.traces.TraceRequestMarshaler;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

public class SpansToAltatroPlatformSpanExporter implements SpanExporter {
    private static final Logger log = LoggerFactory.getLogger(SpansToAltatroPlatformSpanExporter.class);

    /**
     * Number of retries after the first attempt, so a group is sent at most four times.
     */
    private static final int MAX_RETRY_ATTEMPT = 3;
    /**
     * Starting delay for exponential backoff, roughly 3, 6 and 12 seconds before the three
     * retries.
     */
    private static final Duration MINIMUM_BACKOFF = Duration.ofSeconds(3);

    /**
     * Shared by every instance; BodyInserters.fromOutputStream runs each request body's writer as
     * its own task, here on a fresh virtual thread.
     */
    public static final ExecutorService EXECUTOR =
            Executors.newVirtualThreadPerTaskExecutor();


    private final WebClient webClient;
    private final BiConsumer<Collection<SpanData>, OutputStream> writer;

    public SpansToAltatroPlatformSpanExporter(WebClient webClient) {
        this(webClient, SpansToAltatroPlatformSpanExporter::write);
    }

    /**
     * Package-private so code in this package can supply its own span serialiser in place of
     * write.
     */
    SpansToAltatroPlatformSpanExporter(WebClient webClient, BiConsumer<Collection<SpanData>, OutputStream> writer) {
        this.webClient = webClient;
        this.writer = writer;
    }

    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        // groupingBy throws IllegalStateException out of export, rather than returning a failure
        // code, if any span lacks the attribute.
        Map<String, List<SpanData>> groups = groupByExperimentExecutionId(spans);
        for (Map.Entry<String, List<SpanData>> entry : groups.entrySet()) {
            String experimentExecutionId = entry.getKey();
            List<SpanData> experimentSpans = entry.getValue();

            CompletableResultCode result = sendToPlatform(experimentExecutionId, experimentSpans);
            // Groups come from a HashMap, so which groups were already sent before a failure
            // depends on iteration order.
            if (!result.isSuccess()) {
                return result;
            }
        }

        return CompletableResultCode.ofSuccess();
    }

    private Map<String, List<SpanData>> groupByExperimentExecutionId(Collection<SpanData> spanData) {
        return spanData.stream().collect(Collectors.groupingBy(span -> {
            // The processor sets this attribute in onStart and forwards only spans that carry it.
            String id = span.getAttributes().get(AttributeKey.stringKey(SpansToAltatroPlatformSpanProcessor.EXPERIMENT_EXECUTION_ID));
            if (id == null) {
                throw new IllegalStateException("Span does not have " + SpansToAltatroPlatformSpanProcessor.EXPERIMENT_EXECUTION_ID + " attribute: " + span.getName());
            }
            return id;
        }));
    }

    private static void write(Collection<SpanData> spans, OutputStream os) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Serialises into memory first, so the same JSON string can be trace-logged and then
            // written to the request stream.
            TraceRequestMarshaler.create(spans).writeJsonTo(byteArrayOutputStream);
            String otlpString = byteArrayOutputStream.toString(StandardCharsets.UTF_8);
            if (log.isTraceEnabled()) {
                log.trace("OTLP JSON - length{} : {}", otlpString.length(), otlpString);
            }
            os.write(otlpString.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Unchecked because BiConsumer cannot throw IOException; the error surfaces through
            // the request and so reaches sendToPlatform's catch.
            throw new RuntimeException("Failed to encode spans as OTLP JSON", e);
        }
    }

    private CompletableResultCode sendToPlatform(String experimentExecutionId, Collection<SpanData> spans) {
        try {
            this.webClient.post()
                    .uri(builder -> builder
                            .path("/agent/experiment/spans")
                            .queryParam("experimentExecutionId", experimentExecutionId)
                            .build())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(BodyInserters.fromOutputStream(os -> writer.accept(spans, os), EXECUTOR))
                    .retrieve()
                    .toBodilessEntity()
                    .onErrorResume(WebClientResponseException.class, ex -> {
                        // A 404 becomes an empty result, so it is not retried and the group counts
                        // as sent.
                        if (ex instanceof WebClientResponseException.NotFound) {
                            log.debug("Got a 404 response from the platform while trying to submit spans. Outdated platform?");
                            return Mono.empty();
                        }
                        return Mono.error(ex);
                    })
                    .retryWhen(Retry.backoff(MAX_RETRY_ATTEMPT, MINIMUM_BACKOFF)
                            .doBeforeRetry(s -> log.warn("Failed to transmit experiment related spans to Altatro platform", s.failure())))
                    .block(Duration.ofMinutes(1));
            return CompletableResultCode.ofSuccess();
        } catch (Exception e) {
            log.error("Failed to transmit experiment related spans to Altatro platform", e);
            return CompletableResultCode.ofFailure();
        }
    }

    @Override
    public CompletableResultCode flush() {
        // Each export call finishes its sends before returning, so nothing is left buffered here.
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }

}
