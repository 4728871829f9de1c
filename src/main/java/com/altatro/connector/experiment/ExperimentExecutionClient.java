package com.altatro.connector.experiment;

import com.altatro.connector.rsocket.PlatformRSocketRequester;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.connector.utils.RsocketCommunicationWrapper;
import com.altatro.shared.connector.api.execution.ExperimentExecutionMessage;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.semconv.incubating.RpcIncubatingAttributes;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.info.BuildProperties;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Joins an experiment execution on the platform's command: one RSocket request-channel of
 * ExperimentExecutionMessages per execution, driven by the ExperimentMessageHandler.
 */
public class ExperimentExecutionClient {
  private static final Logger log = LoggerFactory.getLogger(ExperimentExecutionClient.class);
  static final String ROUTE = "experiment";
  /**
   * Reads propagation fields such as traceparent from the plain map; a missing key gives null,
   * which propagators treat as absent.
   */
  private static final TextMapGetter<Map<String, String>> MAP_GETTER =
      new TextMapGetter<>() {
        @Override
        public Iterable<String> keys(Map<String, String> carrier) {
          return carrier.keySet();
        }

        @Override
        public String get(Map<String, String> carrier, String key) {
          return carrier.get(key);
        }
      };

  private final ExperimentMessageHandler handler;
  private final PlatformRSocketRequester.Builder requesterBuilder;
  private final ExperimentLivenessCheck livenessCheck;
  private final OpenTelemetry openTelemetry;
  private final Tracer tracer;
  private final String agentVersion;
  private final AgentIdentifierService agentIdentifierService;
  /**
   * Holds only open channels, keyed by execution id; entries are removed in end().
   */
  private final Map<String, ExperimentConversation> conversations = new ConcurrentHashMap<>();

  public ExperimentExecutionClient(
      ExperimentMessageHandler handler,
      PlatformRSocketRequester.Builder requesterBuilder,
      ExperimentLivenessCheck livenessCheck,
      OpenTelemetry openTelemetry,
      BuildProperties buildProperties,
      AgentIdentifierService agentIdentifierService) {
    this.handler = handler;
    this.requesterBuilder = requesterBuilder;
    this.livenessCheck = livenessCheck;
    this.openTelemetry = openTelemetry;
    this.tracer = openTelemetry.getTracer(ExperimentExecutionClient.class.getName());
    // Without build info the platform is told "unknown" as the agent version.
    this.agentVersion = buildProperties != null ? buildProperties.getVersion() : "unknown";
    this.agentIdentifierService = agentIdentifierService;
  }

  /**
   * Returns at once; the channel runs until the platform or the handler ends it. A command for an
   * execution whose channel is still open is ignored.
   */
  public void connectToExperiment(
      UUID agentId, URI execution, Map<String, String> openTelemetryContext) {
    // connect() is lazy: nothing goes over the wire before the channel is subscribed.
    PlatformRSocketRequester requester = requesterBuilder.connect(execution, agentId);
    ExperimentConversation conversation = new ExperimentConversation(requester, agentVersion);
    String executionId = conversation.getExecutionId();
    if (executionId == null) {
      log.warn("Ignoring experiment execution without executionId: {}", execution);
      // The requester is disposed on each early return since connect() has already created it.
      requester.dispose();
      return;
    }
    // putIfAbsent is atomic, so of two concurrent commands for one execution only the first opens
    // a channel.
    if (conversations.putIfAbsent(executionId, conversation) != null) {
      log.debug("Already connected to experiment execution '{}'.", executionId);
      requester.dispose();
      return;
    }

    // Extracted onto the root context, so the caller's current span is never the parent; a null or
    // empty map starts new traces.
    Context context =
        openTelemetry
            .getPropagators()
            .getTextMapPropagator()
            .extract(
                Context.root(),
                openTelemetryContext != null ? openTelemetryContext : Map.of(),
                MAP_GETTER);
    // The supplier runs at subscription; an exception from it, e.g. from handleConnect or a null
    // identifier rejected by Map.of, arrives at the error callback and ends the channel. A
    // liveness check that completes without error never ends the channel.
    Flux.defer(
            () -> {
              // Enrolling queues the first payload, which carries the route and opens the channel.
              try (Scope ignored = context.makeCurrent()) {
                handler.handleConnect(conversation);
              }
              Map<String, String> metadata =
                  Map.of(
                      "X-Agent-Fqdn", agentIdentifierService.getAgentIdentifier(),
                      "executionId", executionId);
              Flux<ExperimentExecutionMessage> inbound =
                  requester
                      .route(ROUTE, metadata)
                      .data(
                          RsocketCommunicationWrapper.wrapOutgoing(
                              conversation.outbound(), ROUTE, ROUTE),
                          ExperimentExecutionMessage.class)
                      .retrieveFlux(ExperimentExecutionMessage.class);
              return RsocketCommunicationWrapper.wrapIngoing(inbound, ROUTE, ROUTE);
            })
        // A failed liveness check ends the channel with its error; the check is canceled with it.
        .takeUntilOther(livenessCheck.check(executionId).then(Mono.never()))
        // The handler blocks (step timeouts, token fetch), so it must not run on the event loop.
        .publishOn(Schedulers.boundedElastic())
        .subscribe(
            message -> handle(conversation, message, context),
            RsocketCommunicationWrapper.wrapThrowable(ex -> end(conversation, ex, context), ROUTE),
            () -> end(conversation, null, context));
  }

  private void handle(
      ExperimentConversation conversation, ExperimentExecutionMessage message, Context context) {
    String type = message.getClass().getSimpleName();
    // The context is made current before the span starts: the platform span processor reads the
    // execution id from the current baggage.
    try (Scope ignored = context.makeCurrent()) {
      Span span =
          tracer
              .spanBuilder("handle_message__" + type)
              .setAttribute(RpcIncubatingAttributes.RPC_MESSAGE_TYPE, type)
              .startSpan();
      // An exception from the handler cancels the channel and arrives at the error callback; the
      // finally still ends the span.
      try (Scope ignoredSpan = span.makeCurrent()) {
        handler.handleMessage(conversation, message);
      } finally {
        span.end();
      }
    }
  }

  /**
   * An error after the conversation was closed is just the end of a finished channel.
   */
  private void end(ExperimentConversation conversation, Throwable ex, Context context) {
    // Removes only this conversation, so a newer one for the same execution stays registered; once
    // removed, a new command for the execution can connect again.
    conversations.remove(conversation.getExecutionId(), conversation);
    try (Scope ignored = context.makeCurrent()) {
      if (ex == null || conversation.isClosed()) {
        handler.handleComplete(conversation);
      } else {
        handler.handleError(conversation, ex);
      }
    } finally {
      // In finally so the conversation is closed even when the handler throws.
      conversation.close();
    }
  }
}
