/*
 * Turns discovered targets into chunked HTTP submissions to the platform's /agent/targets
 * endpoint, either as a full reset of snapshots or as a diff against a previous SubmitResult. Both
 * paths map targets to TargetMessage values (snapshot, diff or tombstone), split them into
 * requests of at most chunkSize messages and post each request with a blocking WebClient call. The
 * per-request outcomes are folded into one SubmitResult: it keeps the first request's id and
 * timestamp, reports supportsAck only if every post got 202 Accepted, and carries the live target
 * list that the next diff compares against. chunkSize and the two warning thresholds are mutable
 * fields read on every call.
 */
package com.altatro.connector.discovery;

import com.google.common.collect.SetMultimap;
import com.altatro.common.StreamUtils;
import com.altatro.common.Uptime;
import com.altatro.discovery.Target;
import com.altatro.shared.connector.api.discovery.SubmitTargetsRequestV2;
import com.altatro.shared.connector.api.discovery.TargetId;
import com.altatro.shared.connector.api.discovery.TargetMessage;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;

public class TargetSubmitOperations {

	private static final Logger log = LoggerFactory.getLogger(TargetSubmitOperations.class);

	private final WebClient webClient;
	private final MeterRegistry meterRegistry;
	/**
	 * Built once in the constructor and copied into every request, so each post carries the
	 * vendor-specific JSON content type.
	 */
	private final HttpHeaders headers;

	/** Mute extensions logging from a specific value count. Log once only as warning. */
	private int targetAttributeCountLog = 500;

	/** Mute extensions logging from a specific attribute length. Log once only as warning. */
	private int targetAttributeLengthLog = 250;

	/** Submit targets in chunks of 500 per request by default. */
	private int chunkSize = 500;

	public TargetSubmitOperations(final WebClient webClient, final MeterRegistry meterRegistry) {
		this.webClient = webClient;
		this.meterRegistry = meterRegistry;

		this.headers = new HttpHeaders();
		this.headers.setContentType(MediaType.valueOf("application/vnd.altatro.targets.v3+json"));
	}

	/**
	 * The stream is collected into a list because it is needed twice: once to build the requests
	 * and once as the live targets of the result. orElseThrow does not fire for an empty input,
	 * because createResetRequests then still returns one request.
	 */
	public SubmitResult submitTargetReset(final UUID agentId, final Stream<Target> targets, final Instant timestamp) {
		final List<VersionedTarget> versionedTargets = targets.map(VersionedTarget::from).toList();

		final Stream<SubmitTargetsRequestV2> request = this.createResetRequests(agentId, versionedTargets, timestamp);
		return this.submit(request, () -> versionedTargets).orElseThrow();
	}

	/**
	 * Compares against previous.targets() to classify each target as new, deleted, updated or
	 * unchanged. If nothing passes the filter, no request is built, the Optional is empty and
	 * previous is returned as is, so the caller sees the same requestId.
	 */
	public SubmitResult submitTargetDiff(final UUID agentId, final Stream<Target> targets, final Set<TargetId> resubmitTargets, final SubmitResult previous, final Instant timestamp) {
		final List<TargetDiff> diff = TargetDiff.compare(previous.targets(), targets).toList();
		final Stream<SubmitTargetsRequestV2> requests = this.createDiffRequests(agentId, diff, resubmitTargets, previous, timestamp);
		return this.submit(requests, () -> TargetDiff.getAlive(diff)).orElseGet(() -> {
			log.trace("No changes to submit, request skipped");
			return previous;
		});
	}

	/**
	 * Changed diffs always pass. Because Predicate.or short-circuits, the resubmit lookup is
	 * reached only for unchanged diffs; it lets an unchanged target be sent again when its type
	 * and name are listed.
	 */
	private static Predicate<TargetDiff> filterDiffsToSubmit(final Set<TargetId> resubmitTargets) {
		Predicate<TargetDiff> predicate = diff -> !diff.isUnchanged();
		if (resubmitTargets.isEmpty()) {
			return predicate;
		} else {
			return predicate.or(diff -> {
				final Target target = diff.current().target();
				return resubmitTargets.contains(new TargetId(target.getType(), target.getName()));
			});
		}
	}

	/**
	 * Requests are posted one by one as the stream is consumed. The reduce keeps the first
	 * request's id and timestamp and ANDs supportsAck; for example, chunks answered 202, 202 and
	 * 200 give false. liveTargets is only called when at least one request was sent.
	 */
	private Optional<SubmitResult> submit(
		final Stream<SubmitTargetsRequestV2> requests,
		final Supplier<List<VersionedTarget>> liveTargets
	) {
		return requests
			.map(c -> {
				boolean supportsAck = this.submit(c);
				return new SubmitResult(c.getId(), null, c.getTimestamp(), supportsAck);
			})
			.reduce((submitResult, other) -> new SubmitResult(
				submitResult.requestId(),
				null,
				submitResult.submittedAt(),
				submitResult.supportsAck() && other.supportsAck()
			))
			.map(submitResult -> new SubmitResult(submitResult.requestId(), liveTargets.get(), submitResult.submittedAt(), submitResult.supportsAck()));
	}

	/**
	 * Blocks until the response arrives. Only 202 Accepted counts as acknowledgement-capable, so
	 * other 2xx codes return false. Error statuses are thrown by retrieve() as
	 * WebClientResponseException, and the finally block still logs stats for the failed chunk.
	 */
	private boolean submit(final SubmitTargetsRequestV2 request) {
		final Uptime started = Uptime.now();
		try {
			final ResponseEntity<Flux<Void>> responseEntity = this.webClient.post().uri("/agent/targets")
				.headers(httpHeaders -> httpHeaders.addAll(this.headers))
				.body(BodyInserters.fromValue(request))
				.retrieve().toEntityFlux(Void.class).block();

			return responseEntity != null && responseEntity.getStatusCode().isSameCodeAs(HttpStatus.ACCEPTED);
		} finally {
			if (log.isInfoEnabled()) {
				logStats(request, started, request.getChunkNumber(), request.getChunkCount());
			}
		}
	}

	/**
	 * Counts messages per type and kind in a TreeMap so the log line is sorted. For example, two
	 * snapshots and one tombstone of type "host" give {host snapshot=2, host tombstone=1}.
	 */
	private static void logStats(final SubmitTargetsRequestV2 request, final Uptime started, final int chunkNo, final int totalChunks) {
		final long duration = started.untilNow().toMillis();
		final String deleteBefore = request.getDeleteBefore() != null ? " deleteBefore=%s".formatted(request.getDeleteBefore()) : "";
		final TreeMap<String, Long> stats = request.getTargets().stream()
			.collect(Collectors.groupingBy(t -> t.getType() + switch (t) {
				case TargetMessage.Snapshot ignored -> " snapshot";
				case TargetMessage.Diff ignored -> " diff";
				case TargetMessage.Tombstone ignored -> " tombstone";
			}, TreeMap::new, Collectors.counting()));
		log.info("Submitted targets request '{}' (chunk {} of {}) with{} {} in {}ms.", request.getId(), chunkNo, totalChunks, deleteBefore, stats, duration);
	}

	private Stream<SubmitTargetsRequestV2> createResetRequests(
		final UUID agentId,
		final List<VersionedTarget> targets,
		final Instant timestamp
	) {
		// An empty reset still posts one request, chunk 1 of 1, with no targets and deleteBefore
		// set to timestamp.
		if (targets.isEmpty()) {
			// Special case: to reset, you still need to send one message please!
			log.trace("Submitting empty target reset");
			return Stream.of(new SubmitTargetsRequestV2(
				UUID.randomUUID(),
				null,
				1,
				1,
				agentId,
				timestamp,
				timestamp,
				List.of(),
				null
			));
		}

		// Rounds up, so 1201 targets with chunkSize 500 give 3 chunks (500, 500, 201).
		final int chunkCount = Math.ceilDiv(targets.size(), this.chunkSize);

		Stream<TargetMessage> mappedTargets = targets.stream().map(this::mapToSnapshot);
		// The wrapper is lazy, so the warnings fire while the chunks are being built and posted.
		mappedTargets = this.logTargetAttributeStats(mappedTargets);

		// On a reset, timestamp doubles as deleteBefore, and createChunkedRequests puts it only on
		// the last chunk.
		return this.createChunkedRequests(
			null,
			chunkCount,
			agentId,
			timestamp,
			timestamp,
			mappedTargets
		);
	}

	private Stream<SubmitTargetsRequestV2> createDiffRequests(
		final UUID agentId,
		final List<TargetDiff> diff,
		final Set<TargetId> resubmitTargets,
		final SubmitResult previous,
		final Instant timestamp
	) {
		Predicate<TargetDiff> filter = filterDiffsToSubmit(resubmitTargets);

		// The filter runs once here to count and again below to map. Both runs must see the same
		// list, or chunkCount would not match the chunks produced. Zero matches give chunkCount 0
		// and an empty stream.
		final int chunkCount = Math.ceilDiv((int) diff.stream().filter(filter).count(), this.chunkSize);

		Stream<TargetMessage> mappedTargets = diff.stream()
			.filter(filter)
			.map(targetDiff -> this.mapToApi(targetDiff, resubmitTargets));

		// predecessorId links this diff to the request it builds on.
		return this.createChunkedRequests(
			previous.requestId(),
			chunkCount,
			agentId,
			timestamp,
			null, // only on initial
			mappedTargets
		);
	}

	private Stream<SubmitTargetsRequestV2> createChunkedRequests(
		final UUID predecessorId,
		final int chunkCount,
		final UUID agentId,
		final Instant timestamp,
		final Instant deleteBefore,
		final Stream<TargetMessage> targets
	) {
		// All chunks of one submission share this id. The AtomicInteger serves only as a mutable
		// counter inside the lambda and numbers the chunks from 1 to chunkCount; deleteBefore goes
		// on the chunk whose number equals chunkCount.
		final UUID id = UUID.randomUUID();
		final AtomicInteger chunkNumber = new AtomicInteger(1);
		return StreamUtils.chunk(targets, this.chunkSize).map(mappedTargets -> {
			int cn = chunkNumber.getAndIncrement();
			return new SubmitTargetsRequestV2(
				id,
				predecessorId,
				cn,
				chunkCount,
				agentId,
				timestamp,
				cn == chunkCount ? deleteBefore : null, // only on last, if any
				mappedTargets,
				null
			);
		});
	}

	/**
	 * New targets become full snapshots, and deleted ones become tombstones carrying the previous
	 * version. Updates become attribute diffs unless a resubmit was requested, in which case a
	 * full snapshot is sent. Unchanged targets only get here through the resubmit filter, so they
	 * are sent as snapshots.
	 */
	private TargetMessage mapToApi(final TargetDiff targetDiff, final Collection<TargetId> resubmitTargets) {
		final VersionedTarget current = targetDiff.current();
		final VersionedTarget previous = targetDiff.previous();

		if (targetDiff.isNew()) {
			return mapToSnapshot(current);
		} else if (targetDiff.isDeleted()) {
			return mapToTombstone(previous);
		} else if (targetDiff.isUpdate()) {
			final Target currentTarget = current.target();
			if (resubmitTargets.contains(new TargetId(currentTarget.getType(), currentTarget.getName()))) {
				return this.mapToSnapshot(current);
			} else {
				return mapToDiff(current, previous);
			}
		} else if (targetDiff.isUnchanged()) {
			return mapToSnapshot(current);
		}
		throw new IllegalStateException("Unhandled target diff type");
	}

	private TargetMessage mapToSnapshot(final VersionedTarget versionedTarget) {
		final Target target = versionedTarget.target();
		// Groups multi-valued attributes by key, so each key maps to the list of its value
		// snapshots.
		final Map<String, List<TargetMessage.Attribute.Snapshot>> attributes = target.getAttributes().stream()
			.collect(Collectors.groupingBy(
				Map.Entry::getKey,
				Collectors.mapping(e -> TargetMessage.Attribute.snapshot(e.getValue()), Collectors.toList())
			));

		return TargetMessage.snapshot(
			target.getType(),
			target.getName(),
			versionedTarget.version(),
			this.mapTargetUsage(target.getUsage()),
			attributes
		);
	}

	/**
	 * The switch has no default, so adding a constant to Target.TargetUsage stops this from
	 * compiling until it is mapped here.
	 */
	TargetMessage.Snapshot.TargetUsage mapTargetUsage(final Target.TargetUsage usage) {
		return switch (usage) {
			case TARGET -> TargetMessage.Snapshot.TargetUsage.TARGET;
			case ENRICHMENT_DATA -> TargetMessage.Snapshot.TargetUsage.ENRICHMENT_DATA;
		};
	}

	private TargetMessage mapToTombstone(final VersionedTarget versionedTarget) {
		final Target target = versionedTarget.target();
		return TargetMessage.tombstone(target.getType(), target.getName(), versionedTarget.version());
	}

	private TargetMessage mapToDiff(final VersionedTarget current, final VersionedTarget previous) {
		final Target target = current.target();
		return TargetMessage.diff(
			target.getType(),
			target.getName(),
			current.version(),
			previous.version(),
			this.mapToApi(target.getAttributes(), previous.target().getAttributes())
		);
	}

	/**
	 * Each current pair that also exists in previousMap is removed from it and left out of the
	 * result. Current pairs not found become snapshots, and whatever is left in previousMap
	 * becomes tombstones. For example, previous {os=[linux], zone=[a]} and current {os=[linux],
	 * zone=[b]} give {zone=[snapshot b, tombstone a]}.
	 */
	private Map<String, List<TargetMessage.Attribute>> mapToApi(final Target.AttributeSet current, final Target.AttributeSet previous) {
		final SetMultimap<String, String> previousMap = previous.toMap();
		final HashMap<String, List<TargetMessage.Attribute>> result = new HashMap<>();

		current.forEach((currentKey, currentValue) -> {
			final boolean alreadyPresent = previousMap.remove(currentKey, currentValue);

			if (!alreadyPresent) {
				final List<TargetMessage.Attribute> values = result.computeIfAbsent(currentKey, k -> new ArrayList<>(2));
				values.add(TargetMessage.Attribute.snapshot(currentValue));
			}
		});

		previousMap.forEach((previousKey, previousValue) -> {
			// The diff from current to previous yields the attributes that were removed
			final List<TargetMessage.Attribute> values = result.computeIfAbsent(previousKey, k -> new ArrayList<>(2));
			values.add(TargetMessage.Attribute.tombstone(previousValue));
		});

		return result;
	}

	/**
	 * Only the reset path uses this. Each flag is flipped once per call, so each warning and its
	 * counter fire at most once per reset. Only snapshots are checked, and the messages pass
	 * through unchanged.
	 */
	private Stream<TargetMessage> logTargetAttributeStats(final Stream<TargetMessage> mappedTargets) {
		final AtomicBoolean logAttributeCount = new AtomicBoolean(true);
		final AtomicBoolean logAttributeLength = new AtomicBoolean(true);

		return mappedTargets.map(targetMessage -> {
			if (targetMessage instanceof TargetMessage.Snapshot snapshot) {
				if (snapshot.getAttributes().size() > this.targetAttributeCountLog && logAttributeCount.compareAndSet(true, false)) {
					log.warn("Encountered target {} with {} attributes, limit {}. Please check configuration and extensions.", snapshot.getName(), snapshot.getAttributes().size(), this.targetAttributeCountLog);
					meterRegistry.counter("discovery.target.submit.log.attributes", Tags.of("type", "count")).increment();
				}
				this.logTargetAttributeLength(snapshot, logAttributeLength);
			}
			return targetMessage;
		});
	}

	/**
	 * Null values are skipped. The method returns after the first over-long value, because the
	 * flag is already spent.
	 */
	private void logTargetAttributeLength(final TargetMessage.Snapshot target, final AtomicBoolean logAttributeLength) {
		for (Map.Entry<String, List<TargetMessage.Attribute.Snapshot>> entry : target.getAttributes().entrySet()) {
			for (TargetMessage.Attribute.Snapshot sv : entry.getValue()) {
				if (sv.getValue() != null && sv.getValue().length() > this.targetAttributeLengthLog && logAttributeLength.compareAndSet(true, false)) {
					log.warn("Encountered target {} with attribute {} with length {}, limit {}. Please check configuration and extensions.",
						target.getName(), entry.getKey(), sv.getValue().length(), this.targetAttributeLengthLog
					);
					meterRegistry.counter("discovery.target.submit.log.attributes", Tags.of("type", "length")).increment();
					return;
				}
			}
		}
	}

	public void setTargetAttributeCountLog(final int targetAttributeCountLog) {
		this.targetAttributeCountLog = targetAttributeCountLog;
	}

	public void setTargetAttributeLengthLog(final int targetAttributeLengthLog) {
		this.targetAttributeLengthLog = targetAttributeLengthLog;
	}

	/**
	 * createResetRequests and createDiffRequests pass this to Math.ceilDiv, so it must be
	 * positive. TargetSubmitter halves it after a 413 response.
	 */
	public void setChunkSize(final int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public int getChunkSize() {
		return this.chunkSize;
	}
}
