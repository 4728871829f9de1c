/*
 * Forwards log events to the platform over HTTP from two sources. One is a per-execution Logback
 * appender on the root logger, and the other is listeners handed out by sendLogs for action logs.
 * Both sources tag each event with execution id, type and id, number it from one shared counter,
 * and push it into a single lock-guarded multicast sink. postConstruct subscribes to that sink,
 * groups events by their tags, and batches each group into POSTs to /agent/logs with retry.
 * startSendAgentLogs and stopSendAgentLogs attach and detach the appender per execution through
 * the closers map.
 */
package com.altatro.connector.experiment;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.FilterAttachableImpl;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.status.WarnStatus;

import com.altatro.common.LogListener;
import com.altatro.shared.connector.api.logs.LogEvent;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.util.retry.Retry;

public class ExperimentLogSender {

  private static final Logger log = LoggerFactory.getLogger(ExperimentLogSender.class);

  /**
   * Rejects events from this class's logger and from any logger whose name starts with it. Without
   * this, the sender's own warnings would be captured by the appender and fed back into the sink.
   */
  private static final Filter<ILoggingEvent> filterOwnLogs = new Filter<>() {
    @Override
    public FilterReply decide(ILoggingEvent event) {
      return event.getLoggerName().startsWith(log.getName())
        ? FilterReply.DENY
        : FilterReply.ACCEPT;
    }
  };

  /**
   * Holds one stop action per execution id. Running it detaches and stops that execution's
   * appender.
   */
  private final ConcurrentMap<String, Runnable> closers = new ConcurrentHashMap<>();
  /**
   * Sequence number shared by both sources and by all executions. It gives each event a global
   * order even when batches arrive out of order.
   */
  private final AtomicInteger counter = new AtomicInteger(0);
  private final Duration delayUntilAgentLogSubscriptionIsStopped;
  private final WebClient webClient;


  private final Sinks.Many<LogEventWithContext> logEventsSink;

  private Duration retryMinBackoff = Duration.ofSeconds(3);
  private int retryMaxAttempts = 3;

  private final ReentrantLock logEventsSinkLock = new ReentrantLock();

  public ExperimentLogSender(WebClient webClient) {
    this(webClient, Duration.ofSeconds(5));
  }

  ExperimentLogSender(WebClient webClient, Duration delayUntilAgentLogSubscriptionIsStopped) {
    this.webClient = webClient;
    // Once 4096 events are buffered, tryEmitNext returns a failure instead of blocking. Events
    // emitted before postConstruct subscribes are held for the first subscriber.
    this.logEventsSink = Sinks.many().multicast().onBackpressureBuffer(4096);

    this.delayUntilAgentLogSubscriptionIsStopped = delayUntilAgentLogSubscriptionIsStopped;
  }

  @PostConstruct
  public void postConstruct() {
    logEventsSink
      .asFlux()
      .groupBy(l -> l.id + "\n" + l.type + "\n" + l.executionId)
      .flatMap(groupedFlux -> groupedFlux
        .take(Duration.ofMinutes(10))
        .bufferTimeout(1000, Duration.ofSeconds(1))
        .flatMap(this::sendRequest)
      )
      .subscribe();
  }

  @PreDestroy
  public void preDestroy() {
    // Completing the sink lets each group flush its partial buffer and finish. Later emissions
    // return a failure result.
    logEventsSink.tryEmitComplete();
  }

  /**
   * All events in a batch share one key, so the first event supplies the query parameters. With
   * the defaults there are up to four attempts, backing off from 3 s. After that the error is
   * logged and swallowed, so one failed batch cannot terminate the shared pipeline.
   */
  private Mono<ResponseEntity<Void>> sendRequest(@NotEmpty List<LogEventWithContext> logEvents) {

    LogEventWithContext firstLogEvent = logEvents.get(0);

    return webClient
      .post()
      .uri(uriBuilder -> uriBuilder
        .path("/agent/logs")
        .queryParam("executionId", firstLogEvent.executionId)
        .queryParam("id", firstLogEvent.id)
        .queryParam("logType", firstLogEvent.type)
        .build()
      )
      .contentType(MediaType.APPLICATION_JSON)
      .bodyValue(logEvents.stream().map(l -> l.logEvent).toList())
      .retrieve()
      .toBodilessEntity()
      .retryWhen(
        Retry
          .backoff(retryMaxAttempts, retryMinBackoff)
          .doBeforeRetry(s -> log.trace("Retrying to transmit log events to platform for experiment execution {} and ID {} (type {}). Retrying.", firstLogEvent.executionId, firstLogEvent.id, firstLogEvent.type))
      )
      .doOnError(t -> log.warn("Failed to transmit log events to platform for experiment execution {} and ID {} (type {})", firstLogEvent.executionId, firstLogEvent.id, firstLogEvent.type, t))
      .onErrorComplete();
  }

  public void startSendAgentLogs(String executionId, UUID agentId) {
    // compute is atomic per key, so a repeated start for the same execution first runs the
    // previous closer. The old appender is therefore detached before the new one is attached, and
    // the returned lambda becomes the new closer.
    closers.compute(executionId, (id, oldCloser) -> {
      if (oldCloser != null) {
        oldCloser.run();
      }
      log.debug("Start sending experiment log data to platform in context of experiment execution {}", executionId);

      LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
      var logAppender = new Appender(executionId, agentId);
      logAppender.setContext(loggerContext);
      logAppender.setName("execution-" + executionId);

      // Attached to ROOT, the appender receives events from every logger that inherits root
      // appenders, tagged with type AGENT and the agent id.
      var root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
      logAppender.start();
      root.addAppender(logAppender);
      return () -> {
        log.debug("Stop sending experiment log data to platform in context of experiment execution {}", executionId);
        root.detachAppender(logAppender);
        logAppender.stop();
      };
    });
  }

  /**
   * Stops sending agent logs for the given experiment execution after a delay.
   */
  public void stopSendAgentLogs(String executionId) {
    // The delay lets log lines written shortly after the call still be sent. The stop then runs
    // whatever closer is registered for the execution at that moment.
    Mono
      .delay(delayUntilAgentLogSubscriptionIsStopped)
      .subscribe((l) -> stopSendAgentLogsNow(executionId));

  }

  private void stopSendAgentLogsNow(String executionId) {
    // A missing entry, because the execution was already stopped or never started, does nothing.
    var closer = closers.remove(executionId);
    if (closer != null) {
      closer.run();
    }
  }


  /**
   * Each listener call becomes one event whose id is the action execution id and whose type comes
   * from the caller. It is emitted synchronously, and a rejected emission is only logged.
   */
  public void sendLogs(String executionId, UUID actionExecutionId, Consumer<LogListener> registerFn) {
    log.debug("Start sending action log for experiment execution {} and action execution {} to platform", executionId, actionExecutionId);

    final String actionExecutionIdS = actionExecutionId.toString();
    registerFn.accept((type, timestamp, level, message, fields) -> {
      final var logEvent = new LogEvent(timestamp, level, message, fields, counter.getAndIncrement());
      final var logEventWithContext = new LogEventWithContext(logEvent, executionId, type, actionExecutionIdS);

      var result = sendLog(logEventWithContext);
      if (result.isFailure()) {
        log.warn("Failed to send log event to platform: {}", result);
      }
    });
  }

  //emissions into the sink are serialized by this lock
  private Sinks.EmitResult sendLog(LogEventWithContext logEvent) {
      // Appender and listener calls come from arbitrary threads. Without the lock, concurrent
      // tryEmitNext calls could fail with FAIL_NON_SERIALIZED instead of emitting.
      logEventsSinkLock.lock();

      try {
          return logEventsSink.tryEmitNext(logEvent);
      } finally {
          logEventsSinkLock.unlock();
      }
  }

  /**
   * Sink element made of the payload plus the three values that form both the grouping key and the
   * POST query parameters.
   */
  private record LogEventWithContext(LogEvent logEvent,
                                     @NotBlank String executionId,
                                     @NotBlank String type,
                                     @NotBlank String id
  ) {
  }

  void setRetryMinBackoff(Duration retryMinBackoff) {
    this.retryMinBackoff = retryMinBackoff;
  }

  void setRetryMaxAttempts(int retryMaxAttempts) {
    this.retryMaxAttempts = retryMaxAttempts;
  }

  /**
   * Implements the Logback appender contract directly. Filters are delegated to
   * FilterAttachableImpl, and the volatile started flag is read on every append from any logging
   * thread.
   */
  private class Appender extends ContextAwareBase implements ch.qos.logback.core.Appender<ILoggingEvent> {


    private final FilterAttachableImpl<ILoggingEvent> fai = new FilterAttachableImpl<>();

    private final String executionId;
    private final String id;

    private String name;
    private volatile boolean started;
    private int failureCount = 0;
    final static int ALLOWED_REPEATS = 3;

    public Appender(
      String executionId,
      UUID agentId
    ) {
      this.executionId = executionId;
      this.id = agentId.toString();

      // Added at construction, so the appender never forwards this class's own log output.
      addFilter(filterOwnLogs);
    }


    @Override
    public void doAppend(ILoggingEvent event) {
      // Events that arrive after stop, from threads still holding the appender, are dropped here.
      if (!started) {
        return;
      }

      var res = getFilterChainDecision(event);
      if (res == FilterReply.DENY) {
        return;
      }

      // The timestamp comes from the logging event, not from when it is sent, and the MDC map
      // becomes the event's fields.
      var logEvent = new LogEvent(
        Instant.ofEpochMilli(event.getTimeStamp()),
        event.getLevel().toString(),
        event.getFormattedMessage(),
        event.getMDCPropertyMap(),
        counter.getAndIncrement()
      );

      var result = sendLog(new LogEventWithContext(logEvent, executionId, "AGENT", id));
      // failureCount only grows on failed emissions, and the postfix increment lets values 0, 1
      // and 2 through. So only the first three failures add a Logback warn status, and later ones
      // are silent.
      if (result.isFailure() && failureCount++ < ALLOWED_REPEATS) {
        addStatus(new WarnStatus("Failed to send log event to platform: " + result, this));
      }
    }

    @Override
    public String getName() {
      return this.name;
    }

    @Override
    public void setName(String name) {
      this.name = name;
    }

    @Override
    public void start() {
      this.started = true;
    }

    @Override
    public void stop() {
      this.started = false;
    }

    @Override
    public boolean isStarted() {
      return this.started;
    }

    @Override
    public void addFilter(Filter<ILoggingEvent> newFilter) {
      fai.addFilter(newFilter);
    }

    @Override
    public void clearAllFilters() {
      fai.clearAllFilters();
    }

    @Override
    public List<Filter<ILoggingEvent>> getCopyOfAttachedFiltersList() {
      return fai.getCopyOfAttachedFiltersList();
    }

    @Override
    public FilterReply getFilterChainDecision(ILoggingEvent event) {
      return fai.getFilterChainDecision(event);
    }
  }
}
