/*
 * Contract for a source that discovers targets; the id defaults to the name.
 */
package com.altatro.discovery;

public interface Discovery {
    DiscoveryResult discover();

    void clearCache();

    String getDiscoveryName();

    default String getDiscoveryId() {
        return getDiscoveryName();
    }
}
