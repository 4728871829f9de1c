/*
 * Serializes target submissions and tracks platform acknowledgements to decide between full resets
 * and diffs. Registration events are queued on an AsyncItemProcessor that calls submitTargets.
 * Resubmit requests call it directly on the caller's thread. All paths hold submitTargetsLock
 * while reading or writing lastSubmit and expectedAcks. A full reset is sent on the first submit,
 * when an expected ack is older than ackTimeout, or on a full-resubmit or agent-id-change trigger.
 * Otherwise a diff is sent only if the last request is no longer awaiting acknowledgement. A new
 * submission records its expected ack and refreshes the per-type gauges.
 */
package com.altatro.connector.discovery;

import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.connector.utils.AsyncItemProcessor;
import com.altatro.discovery.Target;
import com.altatro.shared.connector.api.discovery.TargetId;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClientResponseException;

public class TargetSubmitter {

	private static final Logger log = LoggerFactory.getLogger(TargetSubmitter.class);

	private final DiscoveryManager discoveryManager;
	private final MeterRegistry meterRegistry;
	private final AsyncItemProcessor<RegistrationSuccessEvent> processor;
	private final TargetSubmitOperations operations;

	/**
	 * Types that already have a registered gauge; the set only grows.
	 */
	private final Set<String> meteredTargetTypes;
	/**
	 * Guarded by submitTargetsLock. Entries leave through acknowledgeTargetSubmit or all at once
	 * on a full submit.
	 */
	private final Set<ExpectedAck> expectedAcks;
	/**
	 * Gauges read this without the lock, so the map is replaced as a whole and volatile makes each
	 * new map visible to them.
	 */
	private volatile Map<String, Long> meteredTargetCounts = Map.of();

	private final ReentrantLock submitTargetsLock = new ReentrantLock();

	private Clock clock = Clock.systemUTC();
	private Duration ackTimeout = Duration.of(15, ChronoUnit.MINUTES);

	/**
	 * SubmitResult.NULL means nothing was submitted yet and forces the next call to do a full
	 * reset.
	 */
	private SubmitResult lastSubmit = SubmitResult.NULL;

	public TargetSubmitter(
		final TargetSubmitOperations targetSubmitOperations,
		final DiscoveryManager discoveryManager,
		final MeterRegistry meterRegistry,
		final AsyncTaskExecutor executor
	) {
		this.meteredTargetTypes = new HashSet<>();
		this.expectedAcks = new HashSet<>();

		this.operations = targetSubmitOperations;
		this.discoveryManager = discoveryManager;
		this.meterRegistry = meterRegistry;
		// A changed agent id from registration turns into a full reset; otherwise registration
		// only triggers a diff.
		this.processor = new AsyncItemProcessor<>(executor, event -> {
			log.trace("processing event: {} and submitting Targets", event);
			this.submitTargets(
				event.getAgentId(),
				event.changed() ? TriggerType.AGENTID_CHANGE : TriggerType.SUBMIT_DIFF,
				Set.of()
			);
		});
	}

	@EventListener
	public void onRegistrationSuccessEvent(final RegistrationSuccessEvent event) {
		this.processor.add(event);
	}

	public void resubmitAllTargets(final UUID agentId) {
		this.submitTargets(agentId, TriggerType.RESUBMIT_REQUEST_FULL, Set.of());
	}

	public void resubmitTargets(final UUID agentId, final Collection<TargetId> resubmitTargetIds) {
		this.submitTargets(agentId, TriggerType.RESUBMIT_REQUEST_PARTIAL, resubmitTargetIds);
	}

	enum TriggerType {
		RESUBMIT_REQUEST_PARTIAL,
		RESUBMIT_REQUEST_FULL,
		AGENTID_CHANGE, SUBMIT_DIFF
	}

	void submitTargets(final UUID agentId, final TriggerType triggerType, final Collection<TargetId> resubmitTargets) {
		this.submitTargetsLock.lock();
		try {
			final Stream<Target> targets = this.discoveryManager.getTargets();
			SubmitResult currentSubmit = this.lastSubmit;
			if (this.shouldDoFullSubmit(triggerType, resubmitTargets.size())) {
				// lastSubmit is reset before the post. If the reset throws, the next call sees
				// NULL and tries a full reset again instead of diffing against stale state.
				this.lastSubmit = SubmitResult.NULL;
				this.clearExpectedAcks();
				currentSubmit = this.operations.submitTargetReset(agentId, targets, clock.instant());
			} else if (this.expectedAcks.stream().noneMatch(s -> s.requestId().equals(lastSubmit.requestId()))) {
				currentSubmit = this.operations.submitTargetDiff(agentId, targets, Set.copyOf(resubmitTargets), lastSubmit, clock.instant());
			} else {
				log.debug("Last submit still not acknowledged, not submitting diff.");
			}
			// An unchanged requestId means nothing new was sent: the diff was empty, or the diff
			// was held back for a pending ack. In that case no ack is expected and the metrics
			// stay as they are.
			if (!currentSubmit.requestId().equals(this.lastSubmit.requestId())) {
				this.recordExpectedAck(currentSubmit);
				this.updateMetrics(currentSubmit.targets());
				this.lastSubmit = currentSubmit;
			}
		} catch (Exception ex) {
			this.handleError(ex);
		} finally {
			this.submitTargetsLock.unlock();
		}
	}

	/**
	 * The checks run in order: first submit, then expired acks, then the trigger type. Each path
	 * increments one counter tagged with the reason. getMissingAcknowledgements takes the lock
	 * again, which works because the ReentrantLock is already held by this thread.
	 */
	private boolean shouldDoFullSubmit(final TriggerType triggerType, final int resubmitTargetsSize) {
		boolean fullSubmit = true;
		if (lastSubmit == SubmitResult.NULL) {
			log.debug("Full initial target submit.");
			meterRegistry.counter("discovery.target.submit", Tags.of("trigger", "INITIAL", "full", "true")).increment();
			return true;
		}

		final Set<UUID> missingAcknowledgements = this.getMissingAcknowledgements();
		if (!missingAcknowledgements.isEmpty()) {
			meterRegistry.counter("discovery.target.submit", Tags.of("trigger", "MISSING_ACK", "full", "true")).increment();
			log.warn("Full target submit due to missing acknowledgements {}.", missingAcknowledgements);
			return true;
		}

		switch (triggerType) {
			case RESUBMIT_REQUEST_FULL -> log.info("Full target submit due to platform request.");
			case AGENTID_CHANGE -> log.info("Full target submit due to agent id change.");
			default -> {
				fullSubmit = false;
				if (resubmitTargetsSize > 0) {
					log.debug("Diff target submit with {} resubmit targets.", resubmitTargetsSize);
				}
			}
		}
		meterRegistry.counter("discovery.target.submit", Tags.of("trigger", triggerType.name(), "full", Boolean.toString(fullSubmit))).increment();
		return fullSubmit;
	}

	/**
	 * Unknown or repeated ids match nothing and change nothing.
	 */
	public void acknowledgeTargetSubmit(final UUID requestId) {
		this.submitTargetsLock.lock();
		try {
			log.trace("Acknowledging target submit with requestId: {}", requestId);
			this.expectedAcks.removeIf(ack -> ack.requestId.equals(requestId));
		} finally {
			this.submitTargetsLock.unlock();
		}
	}

	/**
	 * When the platform did not answer 202, no ack is expected, so later diffs are not held back
	 * and no timeout can force a reset.
	 */
	private void recordExpectedAck(final SubmitResult result) {
		if (result.supportsAck()) {
			if (this.expectedAcks.add(new ExpectedAck(result.requestId(), result.submittedAt()))) {
				log.trace("Recording expected acknowledgement for requestId: {} at {}", result.requestId(), result.submittedAt());
			}
		} else {
			log.trace("No acknowledgement not supported by platform.");
		}
	}

	private void clearExpectedAcks() {
		log.trace("Clearing expected acknowledgements.");
		this.expectedAcks.clear();
	}

	SubmitResult getLastSubmit() {
		return this.lastSubmit;
	}

	/**
	 * An ack counts as missing only when it is strictly older than ackTimeout. With 15 minutes and
	 * a submit at 10:00:00, it is still pending at 10:15:00 and missing at 10:15:01.
	 */
	protected Set<UUID> getMissingAcknowledgements() {
		this.submitTargetsLock.lock();
		try {
			final List<ExpectedAck> missingAcks = this.expectedAcks.stream()
				.filter(ack -> Duration.between(ack.submittedAt(), clock.instant()).compareTo(ackTimeout) > 0)
				.toList();

			if (!missingAcks.isEmpty() && log.isTraceEnabled()) {
				log.trace("Missing acknowledgements for target submits:{}", missingAcks.stream().map(ack -> "%s at %s".formatted(ack.requestId(), ack.submittedAt())).collect(Collectors.joining("\n\t", "\n\t", "")));
			}
			return missingAcks.stream().map(ExpectedAck::requestId).collect(Collectors.toSet());
		} finally {
			this.submitTargetsLock.unlock();
		}
	}

	/**
	 * A 429 is dropped; the next trigger simply tries again. A 413 halves the chunk size, with a
	 * floor of 1 (500, 250, 125, 62, and so on), and takes effect on the next submit. Other
	 * failures include the stack trace only when debug logging is on.
	 */
	private void handleError(final Exception ex) {
		if (ex instanceof WebClientResponseException r) {
			if (HttpStatus.TOO_MANY_REQUESTS.equals(r.getStatusCode())) {
				log.debug("Too many requests to server, retrying next time.");
				return;
			} else if (HttpStatus.PAYLOAD_TOO_LARGE.equals(r.getStatusCode())) {
				int oldChunkSize = this.operations.getChunkSize();
				int newChunkSize = Math.max(oldChunkSize / 2, 1);
				log.warn("Payload too large, reducing chunk size from {} to {}", oldChunkSize, newChunkSize);
				this.operations.setChunkSize(newChunkSize);
				return;
			}
		}
		if (log.isDebugEnabled()) {
			log.warn("Failed to submit targets.", ex);
		} else {
			log.warn("Failed to submit targets. Cause: {}", ex.getMessage());
		}

	}

	/**
	 * Types missing from the new map keep their gauge, which then reads 0 through getOrDefault.
	 */
	private void updateMetrics(final Collection<VersionedTarget> aliveTargets) {
		final Map<String, Long> targetCountByType = this.getTargetCountByType(aliveTargets);

		if (targetCountByType.isEmpty()) {
			log.debug("No targets discovered.");
		} else {
			log.debug("Discovered targets {}", targetCountByType);
		}

		this.meteredTargetCounts = targetCountByType;
		for (final String type : targetCountByType.keySet()) {
			// Registering a gauge under an existing name and tags keeps the first one in
			// Micrometer, so each type's gauge is registered once and reads the latest counts.
			if (this.meteredTargetTypes.add(type)) {
				Gauge
					.builder("discovery.targets", () -> this.meteredTargetCounts.getOrDefault(type, 0L))
					.tags(Tags.of("type", type))
					.register(this.meterRegistry);
			}
		}
	}

	/**
	 * A null collection yields an empty map, so all gauges read 0.
	 */
	private Map<String, Long> getTargetCountByType(final Collection<VersionedTarget> targets) {
		if (targets == null) {
			return Map.of();
		}
		return targets.stream()
			.map(VersionedTarget::target)
			.collect(Collectors.groupingBy(Target::getType, Collectors.counting()));
	}

	private record ExpectedAck(UUID requestId, Instant submittedAt) {
	}

	/**
	 * Sets the same field as setAckTimeout.
	 */
	public void setAcknowledgeTimeout(final Duration ackTimeout) {
		this.ackTimeout = ackTimeout;
	}

	TargetSubmitOperations getOperations() {
		return this.operations;
	}

	void setClock(final Clock clock) {
		this.clock = clock;
	}

	public void setAckTimeout(final Duration ackTimeout) {
		this.ackTimeout = ackTimeout;
	}
}
