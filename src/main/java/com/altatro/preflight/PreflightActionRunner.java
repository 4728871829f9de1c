/*
 * Spring lifecycle bean that creates preflight executions from the registry and tracks the running
 * ones by execution id. createPreflightActionExecution attaches a listener that adds the execution
 * to the map in beforeStart, removes it on completed, canceled or exception, and logs and counts
 * each outcome per action id. stopAction, cancelAction, awaitEnd and isPreflightActionActive see
 * only executions in the map, which are those that have begun and not yet finished. On lifecycle
 * stop every tracked execution is canceled with AGENT_SHUTDOWN and then awaited for up to three
 * seconds each.
 */
package com.altatro.preflight;

import com.fasterxml.jackson.databind.JsonNode;
import com.altatro.actions.ActionException;
import com.altatro.common.CancelReason;
import com.altatro.preflight.registry.PreflightActionMetadata;
import com.altatro.preflight.registry.PreflightActionRegistry;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

public class PreflightActionRunner implements SmartLifecycle {
    private static final Logger log = LoggerFactory.getLogger(PreflightActionRunner.class);

    /**
     * Concurrent because listener callbacks add and remove entries from worker threads while other
     * threads look them up.
     */
    private final Map<UUID, PreflightActionExecution> runningPreflightExecutions = new ConcurrentHashMap<>();
    private final PreflightActionRegistry preflightActionRegistry;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final MeterRegistry meterRegistry;

    public PreflightActionRunner(PreflightActionRegistry preflightActionRegistry,
                                 MeterRegistry meterRegistry
    ) {
        this.preflightActionRegistry = preflightActionRegistry;
        this.meterRegistry = meterRegistry;
    }

    @Override
    public int getPhase() {
        // SmartLifecycle stops higher phases first, so this bean stops before beans in lower
        // phases and starts after them.
        return 101;
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void start() {
        running.set(true);
    }

    @Override
    public void stop() {
        if (runningPreflightExecutions.isEmpty()) {
            log.debug("Shutting down. Nothing running");
        } else {
            log.info("Shutting down. Stopping {} running.", runningPreflightExecutions.size());
        }

        // All executions are canceled before any wait, so they wind down in parallel. The
        // worst-case wait is three seconds for each execution still running, for example about six
        // seconds for two stuck ones.
        for (var preflightActionExecution : runningPreflightExecutions.values()) {
            preflightActionExecution.cancel(CancelReason.AGENT_SHUTDOWN);
        }

        try {
            for (var preflightActionExecution : runningPreflightExecutions.values()) {
                preflightActionExecution.awaitEnd(3000);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; executions not yet awaited are then skipped.
            Thread.currentThread().interrupt();
        }

        running.set(false);
    }

    /**
     * Checks run before creating an execution: an unknown action id throws ActionException, a
     * version mismatch only logs a warning, and a null version skips the version check.
     */
    public void preparePreflightActions(UUID executionId, String preflightActionId, String actionVersion) {
        Optional<PreflightActionMetadata> preflightActionMetadata = preflightActionRegistry.findPreflightAction(preflightActionId);
        if (preflightActionMetadata.isEmpty()) {
            throw new ActionException("'%s' not found.".formatted(preflightActionId));
        }
        if (actionVersion != null && !actionVersion.equals(preflightActionMetadata.get().getVersion())) {
            log.warn("'{}' has mismatching version. Expected: '{}' present: '{}' ", preflightActionId, actionVersion, preflightActionMetadata.get().getVersion());
        }
        // Looks up the map by execution id, so it only finds this action already running under the
        // same execution id.
        if (isPreflightActionActive(executionId, preflightActionId)) {
            throw new PreflightActionException("Preflight '%s' currently active".formatted(preflightActionId));
        }

    }

    public PreflightActionExecution createPreflightActionExecution(UUID preflightActionExecutionId,
                                                                   String preflightActionId,
                                                                   String preflightActionVersion,
                                                                   JsonNode experimentExecution) {
        // The registry supplies the action instance that this execution alone uses.
        PreflightAction preflightAction = preflightActionRegistry.createPreflightAction(preflightActionId, preflightActionVersion);
        PreflightActionExecution execution = new PreflightActionExecution(preflightActionExecutionId, preflightAction, preflightActionId, preflightActionVersion, experimentExecution);
        execution.addListener(new PreflightActionExecutionListener() {
            @Override
            public void beforeStart() {
                // Runs on the worker thread, so until start reaches it the execution is not in the
                // map and stopAction or cancelAction ignore it.
                runningPreflightExecutions.put(preflightActionExecutionId, execution);
            }

            @Override
            public void started() {
                if (log.isInfoEnabled()) {
                    log.info("Started '{}'.", preflightActionId);
                }
                meterRegistry.counter("preflight.started", Tags.of("preflight", preflightActionId)).increment();
            }

            @Override
            public void completed() {
                finished();
                if (log.isInfoEnabled()) {
                    log.info("Completed '{}'.", preflightActionId);
                }
                meterRegistry.counter("preflight.completed", Tags.of("preflight", preflightActionId)).increment();
            }

            @Override
            public void canceled() {
                finished();
                if (log.isInfoEnabled()) {
                    log.info("Canceled '{}'.", preflightActionId);
                }
                meterRegistry.counter("preflight.canceled", Tags.of("preflight", preflightActionId)).increment();
            }

            @Override
            public void exception(Throwable ex) {
                finished();
                // FAILED is an expected outcome logged as a warning with the instance; any other
                // status, or any other exception type, is logged as an error with the stack trace.
                if (ex instanceof PreflightActionException actionException) {
                    if (actionException.getStatus() == PreflightActionException.Status.FAILED) {
                        log.warn("'{}' failed. {} {}", preflightActionId, ObjectUtils.defaultIfNull(actionException.getInstance(), ""), ex.getMessage());
                        meterRegistry.counter("preflight.failed", Tags.of("preflight", preflightActionId)).increment();
                    } else {
                        log.error("'{}'errored. {}", preflightActionId, ObjectUtils.defaultIfNull(actionException.getInstance(), ""), ex);
                        meterRegistry.counter("preflight.errored", Tags.of("preflight", preflightActionId)).increment();
                    }
                } else {
                    log.error("'{}' errored.", preflightActionId, ex);
                    meterRegistry.counter("preflight.errored", Tags.of("preflight", preflightActionId)).increment();
                }
            }

            private void finished() {
                runningPreflightExecutions.remove(preflightActionExecutionId);
            }
        });

        return execution;
    }

    public void stopAction(UUID preflightActionExecutionId) {
        PreflightActionExecution execution = runningPreflightExecutions.get(preflightActionExecutionId);
        if (execution != null) {
            execution.stop();
        }
    }

    public void cancelAction(UUID preflightActionExecutionId, CancelReason cancelReason) {
        PreflightActionExecution execution = runningPreflightExecutions.get(preflightActionExecutionId);
        if (execution != null) {
            execution.cancel(cancelReason);
        }
    }

    /**
     * Returns true when the id is not tracked, whether it never began or has already finished.
     * Otherwise it waits up to the timeout (0 means no limit) and reports whether the thread has
     * ended. An interrupt restores the flag and reports the current state.
     */
    public boolean awaitEnd(UUID preflightActionExecutionId, long timeout) {
        var execution = runningPreflightExecutions.get(preflightActionExecutionId);
        if (execution != null) {
            try {
                execution.awaitEnd(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return !execution.isActive();
        }
        return true;
    }

    public boolean isPreflightActionActive(UUID executionId, String preflightActionId) {
        PreflightActionExecution execution = runningPreflightExecutions.get(executionId);
        // True only when the execution under this id runs an action whose getId matches
        // preflightActionId.
        return (execution != null && execution.getPreflightAction().getId().equals(preflightActionId));
    }
}
