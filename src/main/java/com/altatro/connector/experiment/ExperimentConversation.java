/*
 * Records the agent's side of one experiment execution. The handler calls the reporting methods,
 * and each one wraps its arguments into a message for the platform. The class also keeps the
 * actions and preflight actions that were started and exposes them through getters. The ping
 * timer, the outbound sink and the preflight checker thread are shared state that done and close
 * tear down. done only ends outbound traffic, while close also interrupts the checker and disposes
 * the requester.
 */
package com.altatro.connector.experiment;

import com.altatro.connector.rsocket.PlatformRSocketRequester;
import com.altatro.shared.connector.api.execution.ActionCanceled;
import com.altatro.shared.connector.api.execution.ActionCompleted;
import com.altatro.shared.connector.api.execution.ActionErrored;
import com.altatro.shared.connector.api.execution.ActionFailed;
import com.altatro.shared.connector.api.execution.ActionStarted;
import com.altatro.shared.connector.api.execution.EnrollAgent;
import com.altatro.shared.connector.api.execution.ExecuteAction;
import com.altatro.shared.connector.api.execution.ExecutePreflightAction;
import com.altatro.shared.connector.api.execution.ExperimentExecutionMessage;
import com.altatro.shared.connector.api.execution.ExperimentPreparationFailed;
import com.altatro.shared.connector.api.execution.ExperimentPrepared;
import com.altatro.shared.connector.api.execution.Ping;
import com.altatro.shared.connector.api.execution.Pong;
import com.altatro.shared.connector.api.execution.PreflightActionResult;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.Disposables;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * The agent's side of one experiment execution channel. What the handler reports is queued as
 * outbound messages; the queue is buffered until the channel subscribes to it.
 */
public class ExperimentConversation {
  private static final Logger log = LoggerFactory.getLogger(ExperimentConversation.class);
  static final Duration PING_INTERVAL = Duration.ofSeconds(30);

  private final PlatformRSocketRequester requester;
  private final String executionId;
  private final String agentVersion;
  /**
   * Unicast allows a single subscriber, so a second subscription to outbound() fails.
   * onBackpressureBuffer queues messages without bound until the subscriber requests them.
   */
  private final Sinks.Many<ExperimentExecutionMessage> outbound =
      Sinks.many().unicast().onBackpressureBuffer();
  /**
   * Swap holds the current ping subscription. update disposes any previous one, so calling enroll
   * twice still leaves a single timer.
   */
  private final Disposable.Swap pings = Disposables.swap();
  /**
   * Concurrent queues allow adding and iterating without external locking. The getters return
   * these live collections, not copies.
   */
  private final Collection<ExecuteAction> startedActions = new ConcurrentLinkedQueue<>();
  private final Collection<ExecutePreflightAction> startedPreflightActions =
      new ConcurrentLinkedQueue<>();
  /**
   * Volatile, so writes made on one thread are seen by close and isClosed on another.
   */
  private volatile Thread preflightCheckerThread;
  private volatile Instant lastPongReceived;
  private volatile boolean closed;

  ExperimentConversation(PlatformRSocketRequester requester, String agentVersion) {
    this.requester = requester;
    this.executionId = requester.getExecutionId();
    this.agentVersion = agentVersion;
  }

  Flux<ExperimentExecutionMessage> outbound() {
    return outbound.asFlux();
  }

  public String getExecutionId() {
    return executionId;
  }

  public UUID getAgentId() {
    return requester.getAgentId();
  }

  /**
   * EnrollAgent is the first payload, so it opens the channel. From then on the agent also pings.
   */
  public void enroll() {
    send(new EnrollAgent(getAgentId(), agentVersion));
    // Flux.interval fires for the first time only after a full interval. The first Ping therefore
    // goes out 30 seconds after enrolling, then every 30 seconds on Reactor's parallel scheduler.
    pings.update(Flux.interval(PING_INTERVAL).subscribe(i -> send(new Ping())));
  }

  public void prepared() {
    // Sends the message without a preflight result list, passing null in its place.
    send(new ExperimentPrepared(null));
  }

  public void prepared(List<PreflightActionResult> results) {
    send(new ExperimentPrepared(results));
  }

  public void preparationFailed(String reason) {
    send(new ExperimentPreparationFailed(reason, null));
  }

  public void preparationFailed(String reason, List<PreflightActionResult> results) {
    send(new ExperimentPreparationFailed(reason, results));
  }

  public void setPreflightCheckerThread(Thread preflightCheckerThread) {
    this.preflightCheckerThread = preflightCheckerThread;
  }

  public void addStartedAction(ExecuteAction action) {
    startedActions.add(action);
  }

  public Collection<ExecuteAction> getStartedActions() {
    return startedActions;
  }

  public void addStartedPreflightAction(ExecutePreflightAction action) {
    startedPreflightActions.add(action);
  }

  public Collection<ExecutePreflightAction> getStartedPreflightActions() {
    return startedPreflightActions;
  }

  public void actionStarted(UUID actionExecutionId, UUID targetExecutionId) {
    send(new ActionStarted(actionExecutionId, targetExecutionId));
  }

  public void actionCompleted(UUID actionExecutionId, UUID targetExecutionId) {
    send(new ActionCompleted(actionExecutionId, targetExecutionId));
  }

  public void actionCanceled(UUID actionExecutionId, UUID targetExecutionId) {
    send(new ActionCanceled(actionExecutionId, targetExecutionId));
  }

  public void actionFailed(
      UUID actionExecutionId,
      UUID targetExecutionId,
      String message,
      String detail,
      String instance) {
    send(new ActionFailed(actionExecutionId, targetExecutionId, message, detail, instance));
  }

  public void actionErrored(
      UUID actionExecutionId,
      UUID targetExecutionId,
      String message,
      String detail,
      String instance) {
    send(new ActionErrored(actionExecutionId, targetExecutionId, message, detail, instance));
  }

  public void pong() {
    send(new Pong());
  }

  public void pongReceived() {
    // Used only for the debug line in close; nothing here checks how recent the last pong was.
    lastPongReceived = Instant.now();
  }

  /**
   * Completes the agent's side of the channel; later messages are dropped.
   */
  public void done() {
    pings.dispose();
    // Completion takes the same lock as send, so it cannot interleave with a concurrent emission,
    // which would make the sink report a serialization failure.
    synchronized (outbound) {
      outbound.tryEmitComplete();
    }
  }

  public void close() {
    // Once the flag is set, later calls return at once.
    if (closed) {
      return;
    }
    closed = true;
    pings.dispose();
    Thread checker = preflightCheckerThread;
    if (checker != null) {
      // An interrupt makes a sleep or wait blocked in that thread end with InterruptedException.
      checker.interrupt();
    }
    requester.dispose();
    log.debug(
        "Closed experiment execution '{}' (last pong received at {}).",
        executionId,
        lastPongReceived);
  }

  public boolean isClosed() {
    return closed;
  }

  // The action listeners report from several threads; the sink needs serialized emissions.
  private void send(ExperimentExecutionMessage message) {
    Sinks.EmitResult result;
    synchronized (outbound) {
      result = outbound.tryEmitNext(message);
    }
    // Typical failures are FAIL_TERMINATED once done has completed the sink, and FAIL_CANCELLED
    // once the channel has canceled its subscription. Neither failure is raised to the caller.
    if (result.isFailure()) {
      log.debug(
          "Dropped {} for experiment execution '{}': {}",
          message.getClass().getSimpleName(), executionId, result);
    }
  }
}
