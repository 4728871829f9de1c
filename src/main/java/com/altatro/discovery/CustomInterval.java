/*
 * Exposes a single Duration through getInterval; HttpDiscoveryKitAdapter returns its description's
 * interval here.
 */
package com.altatro.discovery;

import java.time.Duration;

public interface CustomInterval {
    Duration getInterval();
}
