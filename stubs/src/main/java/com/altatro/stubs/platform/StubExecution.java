// Part of the platform stand-in (see PlatformStub): one queued experiment execution.
package com.altatro.stubs.platform;

import com.altatro.shared.connector.api.execution.ActionCanceled;
import com.altatro.shared.connector.api.execution.ActionCompleted;
import com.altatro.shared.connector.api.execution.ActionErrored;
import com.altatro.shared.connector.api.execution.ActionFailed;
import com.altatro.shared.connector.api.execution.EnrollAgent;
import com.altatro.shared.connector.api.execution.ExecuteAction;
import com.altatro.shared.connector.api.execution.ExecutePreflightAction;
import com.altatro.shared.connector.api.execution.ExperimentExecutionCanceled;
import com.altatro.shared.connector.api.execution.ExperimentExecutionFailed;
import com.altatro.shared.connector.api.execution.ExperimentExecutionMessage;
import com.altatro.shared.connector.api.execution.ExperimentExecutionSuccessful;
import com.altatro.shared.connector.api.execution.ExperimentPreparationFailed;
import com.altatro.shared.connector.api.execution.ExperimentPrepared;
import com.altatro.shared.connector.api.execution.Ping;
import com.altatro.shared.connector.api.execution.Pong;
import com.altatro.shared.connector.api.execution.PrepareExperimentExecution;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * One experiment execution queued on the platform stand-in, and the platform's side of its
 * experiment channel: prepare, execute every action, then the final message.
 */
final class StubExecution {

  final long id;
  final URI uri;
  final List<ExecuteAction> actions;
  final List<ExecutePreflightAction> preflightActions;

  private final List<ExperimentExecutionMessage> received = new ArrayList<>();
  private final Set<UUID> runningTargetExecutions = new HashSet<>();
  private Map<String, Object> agentMetadata;
  private Sinks.Many<ExperimentExecutionMessage> out;
  private boolean connected;
  private boolean failed;
  private String state = "CREATED";
  private Instant ended;

  StubExecution(
      long id,
      URI uri,
      List<ExecuteAction> actions,
      List<ExecutePreflightAction> preflightActions) {
    this.id = id;
    this.uri = uri;
    this.actions = actions;
    this.preflightActions = preflightActions;
  }

  /** Opens the platform's side of a new channel; a reconnect replaces the previous one. */
  synchronized Flux<ExperimentExecutionMessage> connect(Map<String, Object> metadata) {
    agentMetadata = metadata;
    connected = true;
    out = Sinks.many().unicast().onBackpressureBuffer();
    return out.asFlux();
  }

  /** The agent ended its side, so the platform ends its side too. */
  synchronized void disconnected() {
    if (out != null) {
      out.tryEmitComplete();
      out = null;
    }
  }

  synchronized void onMessage(ExperimentExecutionMessage message) {
    received.add(message);
    switch (message) {
      case EnrollAgent ignored -> {
        if (ended != null) {
          sendFinal();
        } else {
          state = "RUNNING";
          send(new PrepareExperimentExecution(actions, preflightActions));
        }
      }
      case ExperimentPrepared ignored -> {
        if (ended == null) {
          actions.forEach(a -> runningTargetExecutions.add(a.getActionTargetExecutionId()));
          actions.forEach(this::send);
          if (actions.isEmpty()) {
            finish();
          }
        }
      }
      case ExperimentPreparationFailed ignored -> {
        failed = true;
        finish();
      }
      case Ping ignored -> send(new Pong());
      case ActionCompleted m -> actionEnded(m.getActionTargetExecutionId(), false);
      case ActionCanceled m -> actionEnded(m.getActionTargetExecutionId(), false);
      case ActionFailed m -> actionEnded(m.getActionTargetExecutionId(), true);
      case ActionErrored m -> actionEnded(m.getActionTargetExecutionId(), true);
      default -> {}
    }
  }

  /** Returns false when the execution had already ended. */
  synchronized boolean cancel() {
    if (ended != null) {
      return false;
    }
    state = "CANCELED";
    ended = Instant.now();
    sendFinal();
    return true;
  }

  synchronized boolean wasConnected() {
    return connected;
  }

  synchronized String state() {
    return state;
  }

  synchronized Instant ended() {
    return ended;
  }

  synchronized Map<String, Object> agentMetadata() {
    return agentMetadata;
  }

  synchronized List<ExperimentExecutionMessage> received() {
    return List.copyOf(received);
  }

  private void actionEnded(UUID targetExecutionId, boolean actionFailed) {
    failed |= actionFailed;
    if (runningTargetExecutions.remove(targetExecutionId) && runningTargetExecutions.isEmpty()) {
      finish();
    }
  }

  private void finish() {
    if (ended == null) {
      state = failed ? "FAILED" : "COMPLETED";
      ended = Instant.now();
      sendFinal();
    }
  }

  private void sendFinal() {
    send(
        switch (state) {
          case "COMPLETED" -> new ExperimentExecutionSuccessful();
          case "CANCELED" -> new ExperimentExecutionCanceled();
          default -> new ExperimentExecutionFailed();
        });
  }

  private void send(ExperimentExecutionMessage message) {
    if (out != null) {
      out.tryEmitNext(message);
    }
  }
}
