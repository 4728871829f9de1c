/*
 * Carries metrics from per-execution listeners to the platform in batches. startSendMetrics hands
 * out a listener that wraps each metric in a MetricEvent and pushes it into one shared multicast
 * sink. postConstruct subscribes a pipeline that splits the stream by action execution and
 * experiment execution, buffers each split and POSTs every batch to /agent/metrics with retry.
 * preDestroy completes the sink, which ends the pipeline, so postConstruct must subscribe before
 * metrics are emitted and preDestroy comes last.
 */
package com.altatro.connector.actions;

import com.altatro.common.Metric;
import com.altatro.common.MetricListener;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.util.retry.Retry;

public class MetricsSender {
    private static final Logger log = LoggerFactory.getLogger(MetricsSender.class);

    private final WebClient webClient;
    /**
     * Single sink shared by every execution; all metric events pass through it into the one
     * pipeline built in postConstruct.
     */
    private final Sinks.Many<MetricEvent> metricsSink;
    /**
     * Read each time sendRequest builds its retry spec, so a setter call affects only batches sent
     * afterwards.
     */
    private Duration minBackoff = Duration.ofSeconds(3);
    /**
     * Counts retries after the first attempt, so the default allows up to four POSTs per batch
     * with exponentially growing delays starting at minBackoff.
     */
    private int retryMaxAttempts = 3;


    public MetricsSender(WebClient webClient) {
        this.webClient = webClient;
        // directBestEffort drops an event for a subscriber that is not ready and has no subscriber
        // before postConstruct, so metrics emitted earlier are lost. Emissions are serialized in
        // startSendMetrics; tryEmitNext results are ignored.
        this.metricsSink = Sinks.many().multicast().directBestEffort();
    }

    /**
     * The group key joins both ids with a newline so that id pairs such as "a","bc" and "ab","c"
     * give distinct keys ("a\nbc" vs "ab\nc"). bufferTimeout emits a batch at 1000 metrics or 1
     * second after the buffer starts, whichever is first; a burst of 2500 metrics gives batches of
     * 1000, 1000 and 500.
     */
    @PostConstruct
    public void postConstruct() {
        // batch metrics per action execution; each group is closed after 10 minutes
        metricsSink.asFlux()
                .groupBy(m -> m.actionExecutionId + "\n" + m.executionId)
                .flatMap(groupedFlux -> groupedFlux
                        .take(Duration.ofMinutes(10))
                        .bufferTimeout(1000, Duration.ofSeconds(1))
                        .map(MetricRequest::from)
                        .flatMap(this::sendRequest)
                )
                .subscribe();
    }

    @PreDestroy
    public void preDestroy() {
        // Completing the sink ends every group, and bufferTimeout then emits any partly filled
        // batch before the pipeline finishes.
        metricsSink.tryEmitComplete();
    }

    /**
     * Sends one batch with both ids as query parameters and the metric list as the JSON body.
     * onErrorComplete turns a final failure into an empty completion; if the error propagated, the
     * outer flatMap would terminate the subscription and no later metrics would be sent.
     */
    private Mono<ResponseEntity<Void>> sendRequest(MetricRequest metricRequest) {
        return webClient
                .post()
                .uri(uriBuilder -> uriBuilder
                        .path("/agent/metrics")
                        .queryParam("executionId", metricRequest.executionId)
                        .queryParam("actionExecutionId", metricRequest.actionExecutionId)
                        .build())
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(metricRequest.metrics)
                .retrieve()
                .toBodilessEntity()
                .retryWhen(Retry.backoff(retryMaxAttempts, minBackoff)
                        .doBeforeRetry(s -> log.warn(
                                "Failed to transmit metrics to platform for experiment execution {} and action execution {}. Retrying.",
                                metricRequest.executionId, metricRequest.actionExecutionId))
                )
                .doOnError(t -> log.warn(
                        "Failed to transmit metrics to platform for experiment execution {} and action execution {}",
                        metricRequest.executionId, metricRequest.actionExecutionId, t))
                .onErrorComplete();
    }

    /**
     * Hands registerFn a listener that tags each metric with executionId and id and pushes it into
     * the shared sink, one emission at a time across all executions.
     */
    public void startSendMetrics(String executionId, String id, Consumer<MetricListener> registerFn) {
        registerFn.accept(metrics -> {
            // The lock matters because concurrent tryEmitNext calls on a Reactor sink can fail
            // with a non-serialized result instead of emitting.
            synchronized (metricsSink) {
                metricsSink.tryEmitNext(new MetricEvent(executionId, id, metrics));
            }
        });
    }

    /**
     * One metric tagged with the two ids that decide its group in postConstruct.
     */
    private record MetricEvent(@NotBlank String executionId, @NotBlank String actionExecutionId,
                               @NotNull @Valid Metric metric) {
    }

    private record MetricRequest(@NotBlank String executionId, @NotBlank String actionExecutionId,
                                 @NotNull @Valid List<Metric> metrics) {

        /**
         * Taking the ids from the first event is valid because every event in a buffer shares the
         * group key, and bufferTimeout emits only non-empty buffers, so get(0) has an element.
         */
        static MetricRequest from(List<MetricEvent> metricEvents) {
            return new MetricRequest(
                    metricEvents.get(0).executionId,
                    metricEvents.get(0).actionExecutionId,
                    metricEvents.stream().map(m -> m.metric).toList());
        }
    }

    public void setMinBackoff(Duration retryMinBackoff) {
        this.minBackoff = retryMinBackoff;
    }

    public void setRetryMaxAttempts(int retryMaxAttempts) {
        this.retryMaxAttempts = retryMaxAttempts;
    }
}
