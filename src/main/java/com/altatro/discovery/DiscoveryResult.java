/*
 * Outcome of one discovery run: a target list, a kind and an optional etag. The shared constants
 * carry empty lists and a null etag; only full() carries targets and an etag.
 */
package com.altatro.discovery;

import java.util.List;

public record DiscoveryResult(List<Target> targets, Kind kind, String etag) {
    /**
     * empty() is a FULL result with no targets, which differs from notModified() even though both
     * lists are empty.
     */
    private static final DiscoveryResult EMPTY = new DiscoveryResult(List.of(), Kind.FULL, null);
    private static final DiscoveryResult NOT_MODIFIED = new DiscoveryResult(List.of(), Kind.NOT_MODIFIED, null);
    private static final DiscoveryResult FAILED = new DiscoveryResult(List.of(), Kind.FAILED, null);

    public static DiscoveryResult empty() {
        return EMPTY;
    }

    public static DiscoveryResult notModified() {
        return NOT_MODIFIED;
    }

    public static DiscoveryResult failed() {
        return FAILED;
    }

    /**
     * The list is stored as passed in, and a null etag is allowed.
     */
    public static DiscoveryResult full(List<Target> targets, String etag) {
        return new DiscoveryResult(targets, Kind.FULL, etag);
    }

    public enum Kind {
        NOT_MODIFIED, FULL, FAILED
    }
}
