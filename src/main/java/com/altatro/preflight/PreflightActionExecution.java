/*
 * Runs one preflight action on its own virtual thread and reports the outcome to listeners. start
 * resets the state, then the thread calls beforeStart, the action's start, started and waitForEnd,
 * then always calls the action's stop, and finally calls either completed or canceled, or
 * exception. stop interrupts the thread, and cancel first records a reason and a matching
 * exception. The volatile fields carry the outcome from the worker thread to callers of
 * awaitSuccess, startAndAwait and getException.
 */
package com.altatro.preflight;

import com.fasterxml.jackson.databind.JsonNode;
import com.instana.sdk.support.ContextSupport;
import com.altatro.common.CancelReason;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class PreflightActionExecution {
    private static final Logger log = LoggerFactory.getLogger(PreflightActionExecution.class);


    @Getter
    private final UUID preflightActionExecutionId;
    private final PreflightAction preflightAction;
    private final String preflightActionId;
    private final String preflightActionVersion;

    private final JsonNode experimentExecution;
    private final List<PreflightActionExecutionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced on each start; while it is null, stop, isActive and awaitEnd do nothing.
     */
    private Thread thread;
    /**
     * Written by cancel on a caller thread and read by the worker thread; it picks the outcome and
     * the canceled flag passed to the action's stop.
     */
    private volatile CancelReason cancelReason;
    private volatile boolean isStopping;
    /**
     * Set only after the action's start returns normally; startAndAwait polls it.
     */
    private volatile boolean hasStarted;
    private volatile Throwable exception = null;

    public PreflightActionExecution(UUID preflightActionExecutionId,
                                    PreflightAction preflightAction,
                                    String preflightActionId,
                                    String preflightActionVersion,
                                    JsonNode experimentExecution) {
        this.preflightActionExecutionId = preflightActionExecutionId;
        this.preflightAction = preflightAction;
        this.preflightActionId = preflightActionId;
        this.preflightActionVersion = preflightActionVersion;
        this.experimentExecution = experimentExecution;
    }


    public final void start() {
        // Reset so that running start again does not inherit the previous outcome.
        hasStarted = false;
        isStopping = false;
        cancelReason = null;
        exception = null;

        // Taken on the calling thread because the new virtual thread carries neither the Instana
        // context nor the OpenTelemetry context; both are restored inside.
        Object snapshot = ContextSupport.takeSnapshot();
        Span parentSpan = Span.current();
        Context parentContext = Context.current().with(parentSpan);
        this.thread = Thread.ofVirtual()
                .name("preflight-action-" + preflightAction.getId())
                .start(() -> {
                    MDC.put("preflight-action", preflightAction.getId());
                    try (Scope ignored = parentContext.makeCurrent()) {
                        ContextSupport.restoreSnapshot(snapshot);

                        try {
                            listeners.forEach(PreflightActionExecutionListener::beforeStart);
                            var startOptions = new PreflightAction.StartOptions(preflightActionExecutionId,
                                    preflightActionId, preflightActionVersion, experimentExecution);
                            preflightAction.start(startOptions);
                            hasStarted = true;
                            listeners.forEach(PreflightActionExecutionListener::started);
                            preflightAction.waitForEnd(preflightActionExecutionId);
                        } catch (Throwable ex) {
                            // During a cancel the outcome set by cancel() is kept, so the cancel
                            // reason wins over whatever the interrupted action throws.
                            if (cancelReason == null) {
                                this.exception = ex;
                            }
                        }
                        // From here on stop() no longer interrupts, so the action's stop can run
                        // without being cut short.
                        isStopping = true;

                        // clear the interrupt flag so that stopping is not interrupted
                        if (Thread.interrupted()) {
                            log.trace("Reset interrupt flag before rollback.");
                        }

                        try {
                            // Runs even when start threw. The flag is true for every cancel
                            // reason, including those that also set an exception.
                            preflightAction.stop(preflightActionExecutionId, cancelReason != null);
                        } catch (Throwable ex) {
                            // Keeps the first failure: if waitForEnd threw X and stop throws Y,
                            // the outcome is X with Y suppressed.
                            if (exception != null) {
                                exception.addSuppressed(ex);
                            } else {
                                this.exception = ex;
                            }
                        }

                        // CANCELED_BY_PLATFORM leaves exception null and ends in canceled; the
                        // other cancel reasons set exception in cancel() and take the exception
                        // path.
                        if (exception == null) {
                            try {
                                if (cancelReason == CancelReason.CANCELED_BY_PLATFORM) {
                                    listeners.forEach(PreflightActionExecutionListener::canceled);
                                } else {
                                    listeners.forEach(PreflightActionExecutionListener::completed);
                                }
                            } catch (Exception ex) {
                                // Only getException and awaitSuccess see this; no listener is
                                // told. forEach stops at the first listener that throws.
                                this.exception = new IllegalStateException("Failed to notify preflight action listeners", ex);
                            }
                        } else if (exception != null) {
                            try {
                                listeners.forEach(l -> l.exception(exception));
                            } catch (Exception ex) {
                                // The action's original failure is kept as a suppressed exception
                                // on the listener's failure.
                                ex.addSuppressed(exception);
                                this.exception = new IllegalStateException("Failed to pass exception to preflight action listeners", ex);
                            }
                        }
                    } finally {
                        MDC.remove("preflight-action");
                    }
                });
    }

    public final void stop() {
        // No interrupt before the first start, after the thread has ended, or once the action's
        // stop is running.
        if (thread != null && thread.isAlive() && !isStopping) {
            this.thread.interrupt();
        }
    }

    public final void cancel(CancelReason cancelReason) {
        this.cancelReason = cancelReason;
        // Both fields are set before the interrupt so the worker's catch sees a non-null reason
        // and keeps this outcome. A null reason makes the switch throw NullPointerException after
        // the field has been set.
        this.exception = switch (this.cancelReason) {
            case AGENT_SHUTDOWN -> new PreflightActionException("Agent shutdown.");
            case EXPERIMENT_LIVENESS_CHECK_FAILED ->
                    new PreflightActionException("Experiment liveness check failed.");
            case COMMUNICATION_ERROR -> new PreflightActionException("communication error.");
            case CANCELED_BY_PLATFORM -> null;
        };
        stop();
    }

    public boolean isActive() {
        return this.thread != null && this.thread.isAlive();
    }

    public void awaitSuccess() throws InterruptedException {
        // A join of 0 waits until the thread ends.
        awaitEnd(0);
        if (exception != null) {
            // asRuntimeException throws the stored throwable unchanged, even a checked one, so a
            // failed run does not return normally.
            ExceptionUtils.asRuntimeException(exception);
        }
    }

    public void startAndAwait() throws InterruptedException {
        start();
        // Returns once the action's start has finished or the thread has died, checking every 100
        // ms; it does not wait for the end.
        while (!hasStarted && isActive()) {
            Thread.sleep(100);
        }
        if (exception != null) {
            ExceptionUtils.asRuntimeException(exception);
        }
    }

    public void awaitEnd(long millis) throws InterruptedException {
        if (thread != null) {
            // A join of 0 waits with no limit, and a positive value waits at most that many
            // milliseconds; use isActive to learn whether the thread ended.
            thread.join(millis);
        }
    }

    public Throwable getException() {
        return exception;
    }

    public void addListener(PreflightActionExecutionListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(PreflightActionExecutionListener listener) {
        this.listeners.remove(listener);
    }

    public PreflightAction getPreflightAction() {
        return preflightAction;
    }
}
