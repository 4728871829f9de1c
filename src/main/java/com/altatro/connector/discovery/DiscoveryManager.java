/*
 * Runs each discovery from the registry on its own virtual thread at an interval and keeps the
 * latest target list each one reports, keyed by discovery id. Registry change events add or remove
 * per-discovery adapters so that the running set matches the available discoveries. Start binds
 * the adapters; stop unbinds them and drops the cached results. A semaphore caps how many
 * discoveries execute at once, and each run is timed into a meter and annotated on a tracing span.
 * getTargets merges the cached lists, drops duplicates by type and name, and passes the stream
 * through the registered post-processors.
 */
package com.altatro.connector.discovery;

import com.instana.sdk.annotation.Span;
import com.instana.sdk.support.SpanSupport;
import com.altatro.common.Uptime;
import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.discovery.CustomInterval;
import com.altatro.discovery.Discovery;
import com.altatro.discovery.DiscoveryResult;
import com.altatro.discovery.Target;
import com.altatro.discovery.TargetPostProcessor;
import com.altatro.discovery.registry.DiscoveriesChangedEvent;
import com.altatro.discovery.registry.DiscoveryRegistry;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

public class DiscoveryManager {

    private static final Logger log = LoggerFactory.getLogger(DiscoveryManager.class);

    /**
     * Holds the latest targets per discovery id. Discovery threads write it through onEvent while
     * getTargets reads it from other threads, hence a concurrent map; each entry is replaced
     * whole, never merged.
     */
    private final Map<String, List<Target>> discoveryInfos = new ConcurrentHashMap<>();

    private final DiscoveryRegistry discoveryRegistry;
    private final MeterRegistry meterRegistry;
    /**
     * This plain list is changed only while onDiscoveriesChangedLock is held; getDiscoveryCount
     * reads its size without the lock.
     */
    private final List<SchedulingDiscoveryAdapter> schedulingDiscoveryAdapters;
    /**
     * Limits how many discovery runs execute at the same time across all adapters; for example,
     * with 4 permits a fifth run waits in acquire until one finishes.
     */
    private final Semaphore concurrentDiscoveries;
    private final TargetPostProcessorsRegistry registry;
    /**
     * Default period between runs for discoveries that supply none of their own. It is read only
     * when an adapter starts, so a new value affects only adapters bound afterwards.
     */
    private Duration interval = Duration.ofSeconds(30);
    /**
     * Checked in onEvent so that results are not stored while the manager is stopped.
     */
    private boolean stopped = false;

    /**
     * Serialises binding and unbinding of adapters and the cache clearing done on re-registration.
     */
    private final ReentrantLock onDiscoveriesChangedLock = new ReentrantLock();

    public DiscoveryManager(DiscoveryRegistry discoveryRegistry, TargetPostProcessorsRegistry registry, MeterRegistry meterRegistry, int permits) {
        this.discoveryRegistry = discoveryRegistry;
        this.meterRegistry = meterRegistry;
        this.schedulingDiscoveryAdapters = new ArrayList<>();
        this.registry = registry;
        this.concurrentDiscoveries = new Semaphore(permits);
    }

    @EventListener
    public void onRegistrationSuccessEvent(RegistrationSuccessEvent event) {
        // Only a registration that reports a change clears each bound discovery's cache; otherwise
        // the event is ignored.
        if (event.changed()) {
            log.trace("Trigger clean discoveries due to agentId change.");
            onDiscoveriesChangedLock.lock();
            try {
                schedulingDiscoveryAdapters.forEach(schedulingDiscoveryAdapter -> schedulingDiscoveryAdapter.discovery.clearCache());
            } finally {
                onDiscoveriesChangedLock.unlock();
            }
        }
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        start();
    }

    public void start() {
        log.info("Started DiscoveryManager.");
        // Reset before binding so that the first results of the new adapters are accepted by
        // onEvent.
        this.stopped = false;
        startDiscoveryV1Adapter();
    }

    @PreDestroy
    public void stop() {
        log.info("Stopped DiscoveryManager.");
        // Dropping every cached list makes getTargets return an empty stream once stopped.
        discoveryInfos.clear();
        stopDiscoveryV1Adapter();
        this.stopped = true;
    }

    @EventListener
    public void onDiscoveriesChanged(DiscoveriesChangedEvent ignoredEvent) {
        onDiscoveriesChangedLock.lock();
        try {
            List<String> discoveries = this.discoveryRegistry.getAvailableDiscoveries().stream().map(Discovery::getDiscoveryId).toList();
            List<String> adapters = schedulingDiscoveryAdapters.stream().map(SchedulingDiscoveryAdapter::getDiscoveryId).toList();

            // Iterator.remove is needed because removing from the list inside a for-each loop
            // would throw ConcurrentModificationException.
            Iterator<SchedulingDiscoveryAdapter> iterator = schedulingDiscoveryAdapters.iterator();

            while (iterator.hasNext()) {
                SchedulingDiscoveryAdapter adapter = iterator.next();
                if (!discoveries.contains(adapter.getDiscoveryId())) {
                    unbindDiscovery(adapter);
                    iterator.remove();
                }
            }

            for (Discovery discovery : this.discoveryRegistry.getAvailableDiscoveries()) {
                if (!adapters.contains(discovery.getDiscoveryId())) {
                    bindDiscovery(discovery);
                }
            }
        } finally {
            onDiscoveriesChangedLock.unlock();
        }
    }

    private void startDiscoveryV1Adapter() {
        // Binds only the discoveries that are not bound yet.
        onDiscoveriesChanged(null);
    }

    private void stopDiscoveryV1Adapter() {
        onDiscoveriesChangedLock.lock();
        try {
            // Each adapter's thread is stopped and its cached targets removed before the list is
            // emptied.
            schedulingDiscoveryAdapters.forEach(this::unbindDiscovery);
            schedulingDiscoveryAdapters.clear();
        } finally {
            onDiscoveriesChangedLock.unlock();
        }
    }

    /**
     * Called under onDiscoveriesChangedLock. The adapter's thread starts at once and runs the
     * discovery immediately, before its first sleep.
     */
    private void bindDiscovery(final Discovery discovery) {
        SchedulingDiscoveryAdapter adapter = new SchedulingDiscoveryAdapter(discovery, meterRegistry);
        schedulingDiscoveryAdapters.add(adapter);
        adapter.start();
        log.debug("Bound Discovery {}", discovery);
    }

    private void unbindDiscovery(SchedulingDiscoveryAdapter adapter) {
        adapter.stop();
        // Removing the cache entry makes this discovery's targets vanish from the next getTargets
        // stream.
        discoveryInfos.remove(adapter.getDiscoveryId());
        log.debug("Unbound Discovery {}", adapter.discovery);
    }

    @Span(value = "getTargets", type = Span.Type.ENTRY)
    public Stream<Target> getTargets() {
        // The lazy filter below shares this set, so the returned stream can be consumed once and
        // by one thread. The first target seen for a type and name wins: because ids are sorted, a
        // duplicate from discovery "a" hides the one from "b".
        HashSet<Object> seen = new HashSet<>();
        Stream<Target> targets = this.discoveryInfos.keySet()
                .stream()
                .sorted() //stable behaviour for duplicate id detection
                .map(discoveryId -> this.discoveryInfos.getOrDefault(discoveryId, List.of()))
                .flatMap(Collection::stream)
                .filter(target -> seen.add(TargetDiff.KEY_GEN.apply(target)));

        // Each post-processor wraps the stream returned by the previous one. A post-processor that
        // throws is logged and skipped, and the earlier stream is kept. Errors raised later, while
        // the lazy stream is consumed, are not caught here.
        for (TargetPostProcessor targetPostProcessor : registry.getTargetPostProcessors()) {
            try {
                targets = targetPostProcessor.postProcess(targets);
            } catch (Throwable ex) {
                log.warn("TargetPostProcessor '{}' threw unexpected exception", targetPostProcessor, ex);
            }
        }

        return targets;
    }

    public int getDiscoveryCount() {
        return schedulingDiscoveryAdapters.size();
    }

    public void setInterval(Duration interval) {
        this.interval = interval;
    }

    private void onEvent(String discoveryId, List<Target> targets) {
        // A null list is ignored, so the previous entry for that discovery stays; an empty list
        // does replace it.
        if (targets != null && !stopped) {
            log.trace("Received discovered targets '{}' from {}", targets, discoveryId);
            discoveryInfos.put(discoveryId, targets);
        }
    }

    /**
     * One adapter per bound discovery, owning the virtual thread that runs it in a loop. The
     * running flag and the thread's interrupt status together end that loop.
     */
    private class SchedulingDiscoveryAdapter {

        private final Discovery discovery;

        private final MeterRegistry meterRegistry;
        private Thread discoveryThread;
        private final AtomicBoolean running = new AtomicBoolean(false);

        private SchedulingDiscoveryAdapter(Discovery discovery, MeterRegistry meterRegistry) {
            this.discovery = discovery;
            this.meterRegistry = meterRegistry;
        }

        public void start() {
            // A discovery implementing CustomInterval with a non-null interval overrides the
            // manager's default; for example, 5 seconds instead of 30.
            Duration interval = discovery instanceof CustomInterval ci && ci.getInterval() != null ? ci.getInterval() : DiscoveryManager.this.interval;
            log.info("Scheduled {} every {}", discovery.getDiscoveryName(), interval);
            this.running.set(true);
            this.discoveryThread = Thread.ofVirtual().name(discovery.getDiscoveryName())
                    .start(() -> {
                        // Each pass runs the discovery, then sleeps. After any other failure the
                        // thread waits one interval with parkNanos, which returns early on
                        // interrupt and leaves the interrupt flag set, so the loop still ends.
                        while (running.get() && !Thread.currentThread().isInterrupted()) {
                            try {
                                runDiscoveryAndMapData();
                                Thread.sleep(interval);
                            } catch (InterruptedException e) {
                                // Restoring the flag makes the while condition false, which ends
                                // the thread.
                                Thread.currentThread().interrupt();
                                log.trace("Discovery thread interrupted {}", discovery.getDiscoveryName(), e);
                            } catch (Throwable ex) {
                                log.error("Discovery {} threw unexpected exception", discovery.getDiscoveryName(), ex);
                                LockSupport.parkNanos(interval.toNanos());
                            }
                        }
                    });
        }

        public void stop() {
            // Clearing running stops the loop at its next check. The interrupt also wakes a thread
            // that is sleeping, parked or waiting for a semaphore permit.
            this.running.set(false);
            if (discoveryThread != null) {
                discoveryThread.interrupt();
                discoveryThread = null;
            }
        }

        @Span(value = "runDiscoveryAndMapData", type = Span.Type.ENTRY)
        private void runDiscoveryAndMapData() throws InterruptedException {
            // Blocks until a permit is free. If interrupted here, acquire throws before the try,
            // so no permit is released for a run that never held one.
            concurrentDiscoveries.acquire();
            final String discoveryName = discovery.getDiscoveryName();
            SpanSupport.annotate("discoveryName", discoveryName);
            log.trace("Running discovery {}", discovery);
            boolean error = false;
            DiscoveryResult result = null;
            Uptime start = Uptime.now();
            try {
                result = discovery.discover();
                // Results are stored only if the thread was not interrupted during discover and
                // the kind is not NOT_MODIFIED, so an unchanged result keeps the list stored
                // earlier.
                if (!Thread.currentThread().isInterrupted() && !DiscoveryResult.Kind.NOT_MODIFIED.equals(result.kind())) {
                    onEvent(discovery.getDiscoveryId(), result.targets());
                }
            } catch (Throwable ex) { //safety guard to pass the exception to the span. But we MUST log on callsite too.
                // Rethrown to the thread loop, which logs it; the flag feeds the span annotation
                // and the meter tag.
                error = true;
                throw ex;
            } finally {
                concurrentDiscoveries.release();

                String errorBooleanAsString = Boolean.toString(error);
                // When discover threw, result stays null and the kind is recorded as ERROR.
                String kind = result != null ? result.kind().name() : "ERROR";

                SpanSupport.annotate("error", errorBooleanAsString);
                SpanSupport.annotate("kind", kind);

                // One timer per discovery name, error flag and result kind, recording the time
                // from just before discover until this point.
                this.meterRegistry.timer("discovery.duration",
                                Tags.of(
                                        "discovery", discoveryName,
                                        "error", errorBooleanAsString,
                                        "result", kind
                                )
                        )
                        .record(start.untilNow());
            }
        }

        public String getDiscoveryId() {
            return discovery.getDiscoveryId();
        }
    }
}
