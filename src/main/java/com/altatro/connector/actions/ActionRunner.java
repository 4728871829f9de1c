/*
 * Tracks and drives action executions on targets and reports their lifecycle through logs, metrics
 * and persisted state. prepareActions checks that an action exists and that an attack is not
 * already active on the same target. createActionExecution builds an ActionExecution and attaches
 * a listener that adds it to runningExecutions just before start, then removes it and any saved
 * state once it completes, is canceled or throws. stopAction, cancelAction, awaitEnd and
 * isActionActive all look executions up in that shared concurrent map. As a Spring SmartLifecycle
 * bean, stop cancels every tracked execution and waits for each.
 */
package com.altatro.connector.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.actions.Action;
import com.altatro.actions.ActionException;
import com.altatro.actions.ActionExecution;
import com.altatro.actions.ActionExecutionListener;
import com.altatro.actions.ActionExecutionStateRepository;
import com.altatro.actions.Kind;
import com.altatro.actions.TargetAttribute;
import com.altatro.actions.TargetAttributes;
import com.altatro.actions.registry.ActionMetadata;
import com.altatro.actions.registry.ActionRegistry;
import com.altatro.common.CancelReason;
import com.altatro.shared.connector.api.discovery.Target;
import com.altatro.shared.connector.api.execution.ExecutionContext;
import com.altatro.shared.connector.api.execution.MetricQuery;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

public class ActionRunner implements SmartLifecycle {
    private static final Logger log = LoggerFactory.getLogger(ActionRunner.class);

    /**
     * Keyed by target execution id, filled by the listener's beforeStart and emptied by
     * finished(), so an execution that is created but not yet started is not in it and cannot be
     * stopped, canceled or awaited through this runner.
     */
    private final Map<UUID, ActionExecution> runningExecutions = new ConcurrentHashMap<>();
    private final ObjectMapper objectMapper;
    private final ActionRegistry actionRegistry;
    private final ActionExecutionStateRepository stateRepository;
    private final MeterRegistry meterRegistry;
    /**
     * Set only by start and stop; no other method of this class reads it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public ActionRunner(final ObjectMapper objectMapper, final ActionRegistry actionRegistry, final ActionExecutionStateRepository stateRepository, final MeterRegistry meterRegistry) {
        this.objectMapper = objectMapper;
        this.actionRegistry = actionRegistry;
        this.stateRepository = stateRepository;
        this.meterRegistry = meterRegistry;
    }

    @Override
    public int getPhase() {
        // Spring starts SmartLifecycle beans in ascending phase order and stops them in descending
        // order, so this runner starts after and stops before beans with a phase below 101.
        return 101;
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void start() {
        this.running.set(true);
    }

    @Override
    public void stop() {
        if (runningExecutions.isEmpty()) {
            log.debug("Shutting down. Nothing running");
        } else {
            log.info("Shutting down. Stopping {} running.", runningExecutions.size());
        }

        // All executions are canceled first and only then awaited, so their wind-downs overlap
        // instead of each cancel waiting for the previous execution to end; iterating the
        // ConcurrentHashMap view does not fail while finished() removes entries concurrently.
        for (ActionExecution actionExecution : runningExecutions.values()) {
            actionExecution.cancel(CancelReason.AGENT_SHUTDOWN);
        }

        // An interrupt ends the whole waiting loop, skipping any remaining executions, but the
        // runner is still marked as not running; with n executions still tracked, the wait can
        // reach about n times 3000.
        try {
            for (ActionExecution actionExecution : runningExecutions.values()) {
                actionExecution.awaitEnd(3000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        this.running.set(false);
    }

    /**
     * Validation only: throws ActionException when the action id is unknown, or when it is an
     * attack and an execution with the same action id, target type and target name is already
     * tracked; a version mismatch is only logged, and a null actionVersion skips that check.
     */
    public void prepareActions(final String actionId, final String actionVersion, final Target target) {
        final Optional<ActionMetadata> actionMetadata = actionRegistry.findAction(actionId);
        if (actionMetadata.isEmpty()) {
            throw new ActionException("'%s' not found.".formatted(actionId));
        }
        if (actionVersion != null && !actionVersion.equals(actionMetadata.get().getVersion())) {
            log.warn("'{}' has mismatching version. Expected: '{}' present: '{}' ", actionId, actionVersion, actionMetadata.get().getVersion());
        }

        // Only the ATTACK kind is exclusive per target; actions of other kinds are not rejected
        // here when already running on it.
        if (actionMetadata.get().getKind().equals(Kind.ATTACK) && isActionActive(actionId, target.getType(), target.getName())) {
            throw new ActionException("Attack '%s' currently active for '%s/%s'".formatted(actionId, target.getType(), target.getName()));
        }
    }

    /**
     * Creates the action through the registry, converts the raw config map into the action's
     * config class and returns an execution that is not yet tracked; tracking begins only when the
     * execution calls beforeStart on the listener attached here.
     */
    public ActionExecution createActionExecution(final UUID targetExecutionId,
                                                 final ExecutionContext executionContext,
                                                 final String actionId,
                                                 final Target target,
                                                 final Map<String, Object> actionConfigMap,
                                                 final List<MetricQuery> metricQueries) {
        @SuppressWarnings("unchecked") final Action<Object, Object> action = (Action<Object, Object>) actionRegistry.createAction(actionId);
        final Object actionConfig = parseActionConfig(action, actionConfigMap);
        // Serves as both metric-name prefix and tag key: a kind whose text is 'ATTACK' gives
        // 'attack', so a start is counted as 'attack.started' with tag attack=<actionId>; a null
        // kind also falls back to 'attack'.
        final String kind = action.getKind() != null ? StringUtils.lowerCase(action.getKind().toString()) : "attack";
        final ActionExecution execution = new ActionExecution(targetExecutionId, executionContext, target.getType(), target.getName(), map(target.getAttributes()), action, actionConfig, metricQueries);

        execution.addListener(new ActionExecutionListener() {

            @Override
            public void beforeStart() {
                // Registered before the action starts so stopAction, cancelAction, awaitEnd and
                // the attack check in prepareActions can reach it while it runs; a second
                // execution with the same targetExecutionId would replace the first in the map.
                runningExecutions.put(targetExecutionId, execution);
            }

            @Override
            public void stateChanged(Object state) {
                // State is persisted only for actions whose state class is not Void; finished()
                // applies the same test, so every save has a matching delete.
                if (!action.getStateClass().equals(Void.class)) {
                    stateRepository.save(actionId, targetExecutionId, state);
                }
            }

            @Override
            public void started() {
                if (log.isInfoEnabled()) {
                    log.info("Started '{}' on {} with config '{}'.",
                        actionId, getTargetString(target), actionConfig);
                }
                meterRegistry.counter(kind + ".started", Tags.of(kind, actionId)).increment();
            }

            @Override
            public void completed() {
                // Each terminal callback cleans up first, so isActionActive no longer reports the
                // execution by the time its end is logged and counted.
                finished();
                if (log.isInfoEnabled()) {
                    log.info("Completed '{}' on {}.",
                        actionId, getTargetString(target));
                }
                meterRegistry.counter(kind + ".completed", Tags.of(kind, actionId)).increment();
            }

            @Override
            public void canceled() {
                finished();
                if (log.isInfoEnabled()) {
                    log.info("Canceled '{}' on {}.",
                        actionId, getTargetString(target));
                }
                meterRegistry.counter(kind + ".canceled", Tags.of(kind, actionId)).increment();
            }

            @Override
            public void exception(Throwable ex) {
                finished();
                // An ActionException with status FAILED is an expected failure (warn, '.failed'
                // counter); any other status or exception type counts as '.errored', and only a
                // non-ActionException is logged with its stack trace.
                if (ex instanceof ActionException actionException) {
                    if (actionException.getStatus() == ActionException.Status.FAILED) {
                        log.warn("'{}' on {} '{}' failed. {} {} {}",
                            actionId,
                            target.getType(),
                            target.getName(),
                            ObjectUtils.defaultIfNull(actionException.getInstance(), ""),
                            ObjectUtils.defaultIfNull(actionException.getMessage(), ""),
                            ObjectUtils.defaultIfNull(actionException.getDetail(), "")
                        );
                        meterRegistry.counter(kind + ".failed", Tags.of(kind, actionId)).increment();
                    } else {
                        log.error("'{}' on {} '{}' errored. {} {} {}",
                            actionId,
                            target.getType(),
                            target.getName(),
                            ObjectUtils.defaultIfNull(actionException.getInstance(), ""),
                            ObjectUtils.defaultIfNull(actionException.getMessage(), ""),
                            ObjectUtils.defaultIfNull(actionException.getDetail(), ""));
                        meterRegistry.counter(kind + ".errored", Tags.of(kind, actionId)).increment();
                    }
                } else {
                    log.error("'{}' on {} '{}' errored.",
                        actionId,
                        target.getType(),
                        target.getName(),
                        ex);
                    meterRegistry.counter(kind + ".errored", Tags.of(kind, actionId)).increment();
                }
            }

            @Override
            public void exceptionRollback(Throwable ex) {
                // Same split as exception() for errors raised while the action was being stopped,
                // but counters get a '.rollback' suffix, e.g. 'attack.failed.rollback', and both
                // ActionException branches log at warn.
                finished();
                if (ex instanceof ActionException actionException) {
                    if (actionException.getStatus() == ActionException.Status.FAILED) {
                        log.warn("'{}' on {} '{}' failed while stopping. {} {}",
                            actionId,
                            target.getType(),
                            target.getName(),
                            ObjectUtils.defaultIfNull(actionException.getMessage(), ""),
                            ObjectUtils.defaultIfNull(actionException.getDetail(), ""));
                        meterRegistry.counter(kind + ".failed.rollback", Tags.of(kind, actionId)).increment();
                    } else {
                        log.warn("'{}' on {} '{}' errored while stopping. {} {}",
                            actionId,
                            target.getType(),
                            target.getName(),
                            ObjectUtils.defaultIfNull(actionException.getMessage(), ""),
                            ObjectUtils.defaultIfNull(actionException.getDetail(), ""));
                        meterRegistry.counter(kind + ".errored.rollback", Tags.of(kind, actionId)).increment();
                    }
                } else {
                    log.error("'{}' on {} '{}' errored while stopping.",
                        actionId,
                        target.getType(),
                        target.getName(),
                        ex);
                    meterRegistry.counter(kind + ".errored.rollback", Tags.of(kind, actionId)).increment();
                }
            }

            // Shared cleanup for completed, canceled, exception and exceptionRollback: deletes
            // saved state for stateful actions and stops tracking the execution, which also lets
            // the same attack start again on that target.
            private void finished() {
                if (!action.getStateClass().equals(Void.class)) {
                    stateRepository.delete(actionId, targetExecutionId);
                }
                runningExecutions.remove(targetExecutionId);
            }
        });

        return execution;
    }

    /**
     * stopAction and cancelAction do nothing for an id that is not tracked, which includes
     * executions not yet started or already ended.
     */
    public void stopAction(final UUID targetExecutionId) {
        final ActionExecution execution = runningExecutions.get(targetExecutionId);
        if (execution != null) {
            execution.stop();
        }
    }

    public void cancelAction(final UUID targetExecutionId, final CancelReason reason) {
        final ActionExecution execution = runningExecutions.get(targetExecutionId);
        if (execution != null) {
            execution.cancel(reason);
        }
    }

    /**
     * Returns true at once for an untracked id (never started or already finished); otherwise
     * waits up to timeout and reports whether the execution has ended, and after an interrupt
     * restores the flag and reports its state at that moment.
     */
    public boolean awaitEnd(final UUID targetExecutionId, long timeout) {
        final ActionExecution execution = runningExecutions.get(targetExecutionId);
        if (execution != null) {
            try {
                execution.awaitEnd(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return !execution.isActive();
        } else {
            return true;
        }

    }


    /**
     * Linear scan over tracked executions, requiring an exact match of action id, target type and
     * target name.
     */
    public boolean isActionActive(final String actionId, final String targetType, final String targetName) {
        return runningExecutions.values().stream().anyMatch(it -> it.getAction().getId().equals(actionId) && it.getTargetType().equals(targetType) && it.getTargetName().equals(targetName));
    }


    /**
     * A null config map yields a null config rather than an empty config object; otherwise
     * Jackson's convertValue maps the entries onto the action's config class and throws on values
     * it cannot convert.
     */
    private <T, S> T parseActionConfig(final Action<T, S> action, final Map<String, Object> config) {
        if (config == null) {
            return null;
        }
        return objectMapper.convertValue(config, action.getConfigClass());
    }

    /**
     * Wraps each platform attribute in an adapter for the action library's TargetAttributes;
     * collecting into a set drops adapters that are equal, i.e. that wrap equal attributes.
     */
    private static TargetAttributes map(Set<Target.Attribute> attributes) {
        return new TargetAttributes(attributes.stream().map(TargetAttributeAdapter::new).collect(Collectors.toSet()));
    }

    /**
     * Builds a readable target label for log lines, preferring a type-specific attribute over the
     * plain target name; a container with k8s.container.name becomes namespace/pod/container, e.g.
     * container 'shop/web-1/app', and an absent pod or namespace attribute shows as 'null' in that
     * path.
     */
    private static String getTargetString(Target target) {
        String name = target.getName();
        String type = target.getType();
        TargetAttributes attributes = map(target.getAttributes());

        if ("container".equals(type)) {
            String k8sContainerName = attributes.getAttributeValue("k8s.container.name").orElse(null);
            if (k8sContainerName != null) {
                String k8sPodName = attributes.getAttributeValue("k8s.pod.name").orElse(null);
                String k8sPodNamespace = attributes.getAttributeValue("k8s.namespace").orElse(null);
                name = "%s/%s/%s".formatted(k8sPodNamespace, k8sPodName, k8sContainerName);
            } else {
                name = attributes.getAttributeValue("k8s.container.name").orElse(name);
            }

        } else if ("host".equals(type)) {
            name = attributes.getAttributeValue("host.hostname").orElse(name);
        } else if ("application".equals(type)) {
            name = attributes.getAttributeValue("application.name").orElse(name);
        } else if ("kubernetes-deployment".equals(type)) {
            name = attributes.getAttributeValue("k8s.deployment").orElse(name);
        }

        // Types other than the four handled above keep the target's own name.
        return "%s '%s'".formatted(type, name);
    }

    /**
     * Adapts a platform Target.Attribute to the action library's TargetAttribute by delegating key
     * and value.
     */
    private record TargetAttributeAdapter(Target.Attribute delegate) implements TargetAttribute {
        @Override
        public String getKey() {
            return delegate.key();
        }

        @Override
        public String getValue() {
            return delegate.value();
        }

        /**
         * Equality depends only on the delegate, matching the record's generated hashCode, which
         * is also built from the delegate alone.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof TargetAttributeAdapter that)) return false;
            return Objects.equals(delegate, that.delegate);
        }
    }
}
