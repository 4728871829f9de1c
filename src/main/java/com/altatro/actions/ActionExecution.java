/*
 * Runs one action against one target on its own virtual thread and reports each stage to
 * registered listeners. start() resets the volatile status fields and captures the caller's
 * tracing context. The thread then checks the target type, starts the action and, unless it is
 * ONE_SHOT, waits for its end. It then calls the action's stop for cleanup whatever the outcome,
 * and notifies listeners of completion, cancel or failure. Other threads call stop/cancel to
 * interrupt it and awaitEnd, awaitSuccess or startAndAwait to wait and then read the failures kept
 * in exception and rollbackException.
 */
package com.altatro.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.instana.sdk.support.ContextSupport;
import com.altatro.common.CancelReason;
import com.altatro.common.StringToDurationConverter;
import com.altatro.shared.connector.api.execution.ExecutionContext;
import com.altatro.shared.connector.api.execution.MetricQuery;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ActionExecution {
  private final static Logger log = LoggerFactory.getLogger(ActionExecution.class);

  private final UUID targetExecutionId;
  private final ExecutionContext executionContext;
  @Getter
  private final String targetType;
  @Getter
  private final String targetName;
  private final TargetAttributes targetAttributes;
  private final Action<Object, Object> action;
  private final Object actionConfig;
  private final List<MetricQuery> metricQueries;
  /**
   * Copy-on-write, so listeners can be added or removed from other threads while the action thread
   * iterates over them.
   */
  private final List<ActionExecutionListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Replaced on each start(); it stays null until the first start, so until then stop, isActive
   * and awaitEnd do nothing.
   */
  private Thread thread;
  /**
   * Set by cancel(). While it is non-null, failures thrown by the action are not recorded, and
   * action.stop is told the run was cancelled.
   */
  private volatile CancelReason cancelReason;
  /**
   * Becomes true once the action has ended and cleanup begins; from then on stop() no longer
   * interrupts, so cleanup runs uninterrupted.
   */
  private volatile boolean isStopping;
  /**
   * Read by startAndAwait. For ONE_SHOT actions it is set before action.start; for other actions
   * it is set after start returned and the state check passed.
   */
  private volatile boolean hasStarted;
  /**
   * Main failure of the run, or the error that cancel() records for its reason; rollbackException
   * holds a cleanup failure only when this is null.
   */
  private volatile Throwable exception = null;
  private volatile Throwable rollbackException = null;

  public <P> ActionExecution(UUID targetExecutionId, ExecutionContext executionContext, String targetType, String targetName, TargetAttributes targetAttributes, Action<P, ?> action, P actionConfig) {
    this(targetExecutionId, executionContext, targetType, targetName, targetAttributes, action, actionConfig, Collections.emptyList());
  }

  public <P> ActionExecution(UUID targetExecutionId, ExecutionContext executionContext, String targetType, String targetName, TargetAttributes targetAttributes, Action<P, ?> action, P actionConfig, List<MetricQuery> metricQueries) {
    this.targetExecutionId = targetExecutionId;
    this.executionContext = executionContext;
    this.targetType = targetType;
    this.targetName = targetName;
    this.targetAttributes = targetAttributes;
    // The unchecked cast lets config and state travel as Object; the generic constructor signature
    // is what ties the config type to the action.
    this.action = (Action<Object, Object>) action;
    this.actionConfig = actionConfig;
    this.metricQueries = metricQueries;
  }

  /**
   * Start this action
   */
  public final void start() {
    // Resets every status field so the same instance can be started again without results from an
    // earlier run showing through.
    hasStarted = false;
    isStopping = false;
    cancelReason = null;
    exception = null;
    rollbackException = null;
    // The Instana snapshot and the current OpenTelemetry span are taken on the calling thread, so
    // the new thread continues the caller's trace.
    Object snapshot = ContextSupport.takeSnapshot();
    Span parentSpan = Span.current();
    Context parentContext = Context.current().with(parentSpan);
    // For example, action id "x", target "web" and execution 7 give the thread name
    // "action-x-web-7".
    thread = Thread.ofVirtual()
      .name("action-" + action.getId() + "-" + targetName + "-" + executionContext.getExecutionId())
      .start(() -> {
        // MDC values are per thread, so they are set inside the new thread and removed in its
        // finally block.
        MDC.put("action", action.getId());
        MDC.put("executionId", Long.toString(executionContext.getExecutionId()));
        MDC.put("targetName", targetName);
        try (Scope ignored = parentContext.makeCurrent()) {
          ContextSupport.restoreSnapshot(snapshot);
          // Holds the latest state that the action reported through its callback; a holder is
          // needed because lambdas can only capture effectively final variables.
          AtomicReference<Object> actionState = new AtomicReference<>();
          try {
            // Start action
            assertValidTargetType(action, targetType);
            // Fire listener events
            listeners.forEach(ActionExecutionListener::beforeStart);
            Action.StartOptions<Object, Object> startOptions = new Action.StartOptions<>(targetExecutionId, targetName, targetAttributes, actionConfig, metricQueries, state -> {
              actionState.set(state);
              listeners.forEach(listener -> listener.stateChanged(state));
            }, executionContext);
            // For a ONE_SHOT action the start call is the whole action, so started fires before it
            // rather than after.
            if (action.getTimeControl() == TimeControl.ONE_SHOT) {
              hasStarted = true;
              listeners.forEach(ActionExecutionListener::started);
            }
            action.start(startOptions);

            // An action whose state class is not Void must report a state through the callback
            // during start; otherwise the run fails here.
            if (!action.getStateClass().equals(Void.class) && actionState.get() == null) {
              throw new IllegalStateException("Action-State is required.");
            }

            if (action.getTimeControl() != TimeControl.ONE_SHOT) {
              hasStarted = true;
              listeners.forEach(ActionExecutionListener::started);
              // The duration may be null when the config gives none; waitForEnd receives the same
              // state callback as start.
              action.waitForEnd(targetExecutionId, actionState.get(), getDuration(), state -> {
                actionState.set(state);
                listeners.forEach(listener -> listener.stateChanged(state));
              });
            }
          } catch (Throwable e) {
            // During a cancel the cancel's own outcome wins over what the interrupted action throws.
            if (cancelReason == null) {
              exception = e;
            }
          }

          // From here stop() no longer interrupts, so the interrupt cannot hit the cleanup below.
          isStopping = true;

          // Thread.interrupted() clears the flag, so an earlier interrupt from stop or cancel does
          // not make blocking calls in cleanup fail at once.
          if (Thread.interrupted()) {
            log.trace("Reset interrupt flag before rollback.");
          }

          // Cleanup action
          try {
            // The last argument tells the action whether the run was cancelled.
            action.stop(targetExecutionId, actionState.get(), cancelReason != null);
          } catch (Throwable e) {
            // A cleanup failure is added as suppressed to the main failure so neither is lost;
            // with no main failure it becomes the rollback failure.
            if (exception != null) {
              exception.addSuppressed(e);
            } else {
              rollbackException = e;
            }
          }

          if (exception == null && rollbackException == null) {
            // Finish listener events
            try {
              // Only a platform cancel reaches this branch as a cancel, because cancel() records
              // an exception for every other reason, and those runs take the failure branch.
              if (cancelReason == CancelReason.CANCELED_BY_PLATFORM) {
                listeners.forEach(ActionExecutionListener::canceled);
              } else {
                listeners.forEach(ActionExecutionListener::completed);
              }
            } catch (Exception e) {
              // A throwing listener turns success into failure, and listeners after it in the list
              // are not called.
              exception = new IllegalStateException("Failed to notify action listeners", e);
            }
          } else if (exception != null) {
            try {
              // action has failed and has returned an exception, pass it to all action listeners
              listeners.forEach(l -> l.exception(exception));
            } catch (Exception e) {
              // The listener's failure becomes the main failure, with the action's original
              // failure attached as suppressed.
              e.addSuppressed(exception);
              exception = new IllegalStateException("Failed to pass exception to action listeners", e);
            }
          } else if (rollbackException != null) {
            try {
              listeners.forEach(l -> l.exceptionRollback(rollbackException));
            } catch (Exception e) {
              e.addSuppressed(rollbackException);
              rollbackException = new IllegalStateException("Failed to pass rollback exception to action listeners", e);
            }
          }
        } finally {
          MDC.remove("action");
          MDC.remove("executionId");
          MDC.remove("targetName");
        }
      });
  }

  private Duration getDuration() {
    // The duration comes from a WithDuration config or from a JSON "duration" field parsed as
    // text; any other config, or a missing field, gives null.
    if (actionConfig instanceof WithDuration duration) {
      return duration.getDuration();
    } else if (actionConfig instanceof JsonNode json) {
      var durationNode = json.get("duration");
      if (durationNode != null) {
        var durationRaw = durationNode.asText();
        try {
          return StringToDurationConverter.INSTANCE.convert(durationRaw);
        } catch (DateTimeParseException e) {
          throw new ActionException("Duration `%s` could not be parsed.".formatted(durationRaw));
        }
      }
    }

    return null;
  }

  /**
   * Tries to cancel the thread.
   */
  public final void stop() {
    // Interrupts only a live thread that has not yet reached cleanup.
    if (thread != null && thread.isAlive() && !isStopping) {
      thread.interrupt();
    }
  }

  public final void cancel(CancelReason reason) {
    this.cancelReason = reason;
    // CANCELED_BY_PLATFORM clears the exception so the run ends as a clean cancel; every other
    // reason records an ActionException that awaitSuccess will rethrow.
    this.exception = switch (cancelReason) {
      case AGENT_SHUTDOWN -> new ActionException("Agent shutdown.");
      case EXPERIMENT_LIVENESS_CHECK_FAILED -> new ActionException("Experiment liveness check failed.");
      case COMMUNICATION_ERROR -> new ActionException("communication error.");
      case CANCELED_BY_PLATFORM -> null;
    };
    stop();
  }

  public boolean isActive() {
    return thread != null && thread.isAlive();
  }

  public void awaitSuccess() throws InterruptedException {
    // A timeout of 0 waits until the thread ends; asRuntimeException then rethrows the main
    // failure first, and the rollback failure only when there is no main failure.
    awaitEnd(0L);

    if (exception != null) {
      ExceptionUtils.asRuntimeException(exception);
    }

    if (rollbackException != null) {
      ExceptionUtils.asRuntimeException(rollbackException);
    }
  }

  public void startAndAwait() throws InterruptedException {
    start();
    // Polls every 100 ms until the action reports it has started or its thread has ended, then
    // rethrows any failure recorded so far.
    while (!hasStarted && isActive()) {
      Thread.sleep(100);
    }
    if (exception != null) {
      ExceptionUtils.asRuntimeException(exception);
    }
  }

  /**
   * Join the thread of this action.
   *
   * @param millis Timeout in milliseconds. 0 waits for ever.
   */
  public void awaitEnd(long millis) throws InterruptedException {
    if (thread != null) {
      thread.join(millis);
    }
  }

  public Throwable getException() {
    return exception;
  }

  public Throwable getRollbackException() {
    return rollbackException;
  }

  private void assertValidTargetType(Action<?, ?> action, String targetType) {
    // Valid when the action declares no type, declares exactly targetType, or its type with the
    // part from the first "(" to the last ")" removed matches targetType used as a regex, e.g.
    // "host(linux)" becomes "host".
    boolean valid = action.getTargetType() == null || action.getTargetType().equals(targetType) || action.getTargetType().replaceAll("\\(.+\\)", "").matches(targetType);
    if (!valid) {
      throw InvalidActionTarget.unsupportedType(this.targetType);
    }
  }

  public void addListener(ActionExecutionListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ActionExecutionListener listener) {
    listeners.remove(listener);
  }

  public Action<Object, Object> getAction() {
    return action;
  }
}
