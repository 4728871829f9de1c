/*
 * Polls a platform endpoint on a fixed interval for the liveness of one experiment execution, and
 * fails once that execution ended longer ago than a grace period. check builds an endless tick
 * stream on its own single-thread scheduler. For each tick it fetches the liveness through
 * getLiveness and validates the response in assertIsAlive. The returned Mono only terminates on an
 * error, when the endpoint answers 404, or when the subscriber cancels. Outcomes are counted on
 * two counters that share one meter name.
 */
package com.altatro.connector.experiment;

import com.altatro.shared.connector.api.execution.ExecutionLivenessResponse;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.time.Clock;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

public class ExperimentLivenessCheck {

  private static final Logger log = LoggerFactory.getLogger(ExperimentLivenessCheck.class);

  private final Counter successCounter;
  private final Counter failedCounter;
  private Duration gracePeriod = Duration.ofMinutes(5);
  private Duration interval = Duration.ofMinutes(5);
  private final WebClient webClient;
  private Clock clock = Clock.systemUTC();

  private int retryMaxAttempts = 2;
  private Duration retryMinBackoff = Duration.ofSeconds(5);

  public ExperimentLivenessCheck(final WebClient webClient, final MeterRegistry meterRegistry) {
    this.webClient = webClient;
    // Both counters use the meter name experiment.liveness.check and differ only by the status
    // tag, so dashboards can split success from failure.
    this.successCounter = meterRegistry.counter("experiment.liveness.check", Tags.of("status", "success"));
    this.failedCounter = meterRegistry.counter("experiment.liveness.check", Tags.of("status", "failed"));
  }

  public Mono<Void> check(String executionId) {
    // Each call gets its own scheduler, named after the execution, and doFinally disposes it on
    // completion, error or cancel.
    Scheduler scheduler = Schedulers.newSingle("execution-liveness-check-" + executionId);

    // The first tick fires one interval after subscription, not immediately. concatMap runs the
    // fetches one after another, and onBackpressureDrop discards ticks only when downstream demand
    // runs out.
    return Flux.interval(interval, scheduler)
      .onBackpressureDrop()
      .concatMap(val -> getLiveness(executionId))
      .doOnNext(response -> assertIsAlive(response, executionId))
      .onErrorComplete(e -> {
        if (e instanceof WebClientResponseException.NotFound) {
          log.debug("Experiment execution '{}' liveness check not supported.", executionId);
          return true;
        }
        return false;
      })
      .doOnNext(i -> successCounter.increment())
      .doOnError(i -> failedCounter.increment())
      .doFinally(signalType -> scheduler.dispose())
      .then();
  }

  /**
   * With the defaults of 2 attempts and a 5 s minimum backoff, up to three requests go out, with
   * retries roughly 5 s and then 10 s apart plus jitter. A 404 is never retried.
   */
  private Mono<ExecutionLivenessResponse> getLiveness(String executionId) {
    log.trace("Checking experiment execution '{}' liveness.", executionId);
    return webClient
      .get()
      .uri("/agent/experiments/executions/{id}/liveness", executionId)
      .retrieve()
      .bodyToMono(ExecutionLivenessResponse.class)
      .retryWhen(
        Retry
          .backoff(retryMaxAttempts, retryMinBackoff)
          .filter(e -> !(e instanceof WebClientResponseException.NotFound))
          .doBeforeRetry(s -> log.trace("Experiment execution '{}' liveness check failed. Retrying.", executionId))
          .onRetryExhaustedThrow((spec, signal) -> signal.failure())
      )
      .onErrorMap(
        e -> !(e instanceof WebClientResponseException.NotFound),
        e -> {
          if (e instanceof WebClientResponseException responseEx) {
            return new ExperimentLivenessCheckException(
              "HTTP %d %s".formatted(responseEx.getStatusCode().value(), responseEx.getStatusText()),
              e);
          } else {
            return new ExperimentLivenessCheckException("Unexpected error.", e);
          }
        }
      );
  }

  private void assertIsAlive(ExecutionLivenessResponse response, String executionId) {
    if (response == null) {
      throw new ExperimentLivenessCheckException("Liveness check returned null.");
    }

    // An ended execution passes until the grace period has fully elapsed. With 5 minutes of grace,
    // a check 4m59s after the end only logs, while one exactly 5 minutes after throws, because
    // isBefore is false at equality.
    if (response.getEnded() != null) {
      var now = clock.instant();
      if (!now.isBefore(response.getEnded().plus(gracePeriod))) {
        throw new ExperimentLivenessCheckException("Ended with '%s' at %s.".formatted(response.getState(), response.getEnded()));
      }
      log.trace("Experiment execution '{}' ended with '{}' at {} within the grace period of {}s.", executionId, response.getState(), response.getEnded(), gracePeriod.toSeconds());
      return;
    }

    log.trace("Experiment execution '{}' is '{}'.", executionId, response.getState());
  }

  /**
   * interval is read when check is called. Retry settings are read on each fetch, and grace period
   * and clock on each response.
   */
  public void setInterval(Duration interval) {
    this.interval = interval;
  }

  public void setGracePeriod(Duration gracePeriod) {
    this.gracePeriod = gracePeriod;
  }

  public void setClock(Clock clock) {
    this.clock = clock;
  }

  public void setRetryMaxAttempts(int retryMaxAttempts) {
    this.retryMaxAttempts = retryMaxAttempts;
  }

  public void setRetryMinBackoff(Duration retryMinBackoff) {
    this.retryMinBackoff = retryMinBackoff;
  }
}
