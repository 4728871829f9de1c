/*
 * Outcome of one target submission, with the request id, submitted targets, time and
 * acknowledgement support; NULL is an empty default.
 */
package com.altatro.connector.discovery;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record SubmitResult(UUID requestId, List<VersionedTarget> targets, Instant submittedAt, boolean supportsAck) {
    static final SubmitResult NULL = new SubmitResult(null, List.of(), Instant.EPOCH, false);
}
