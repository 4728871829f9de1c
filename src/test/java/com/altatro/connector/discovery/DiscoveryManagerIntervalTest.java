/*
 * Runs a DiscoveryManager with one discovery to check its call spacing and binding. The first case
 * records a timestamp on every discover call, once with a discovery that returns and once with one
 * that throws. It requires consecutive calls to be at least the 200 ms interval apart, less a
 * small tolerance. The second case fires a discoveries-changed event before start and expects
 * exactly one bound discovery.
 */
package com.altatro.connector.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.altatro.discovery.CustomInterval;
import com.altatro.discovery.Discovery;
import com.altatro.discovery.DiscoveryResult;
import com.altatro.discovery.registry.DiscoveriesChangedEvent;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A discovery is called once per interval, also when it fails or declares no interval, and is
 * bound once.
 */
class DiscoveryManagerIntervalTest {
  private static final Duration INTERVAL = Duration.ofMillis(200);

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void callsTheDiscoveryOncePerInterval(boolean fails) {
    List<Long> calls = new CopyOnWriteArrayList<>();
    // Implements CustomInterval but returns null from it, covering a discovery that offers the
    // hook yet names no interval of its own.
    class TestDiscovery implements Discovery, CustomInterval {
      public DiscoveryResult discover() {
        calls.add(System.nanoTime());
        if (fails) {
          throw new IllegalStateException("extension down");
        }
        return DiscoveryResult.empty();
      }

      public Duration getInterval() {
        return null;
      }

      public void clearCache() {}

      public String getDiscoveryName() {
        return "interval-test";
      }
    }
    DiscoveryManager manager =
        new DiscoveryManager(() -> List.of(new TestDiscovery()), new TargetPostProcessorsRegistry(List.of()), new SimpleMeterRegistry(), 1);
    // The manager-wide interval, the only one in force here since the discovery gives none.
    manager.setInterval(INTERVAL);
    manager.start();
    try {
      // Three calls give two gaps to check; at 200 ms spacing this takes about 400 ms of the
      // five-second bound.
      await().atMost(Duration.ofSeconds(5)).until(() -> calls.size() >= 3);
    } finally {
      manager.stop();
    }
    for (int i = 1; i < 3; i++) {
      // 20 ms of slack absorbs timer jitter: calls at 0, 195 and 400 ms pass, while a failure
      // retried at once would leave a gap near zero and fail.
      assertThat(Duration.ofNanos(calls.get(i) - calls.get(i - 1))).isGreaterThanOrEqualTo(INTERVAL.minusMillis(20));
    }
  }

  @Test
  void bindsADiscoveryOnceWhenItChangedBeforeTheStart() {
    // CALLS_REAL_METHODS keeps any default methods of the interface as written, while the two
    // stubs below fix the name and an empty result.
    Discovery discovery = mock(Discovery.class, CALLS_REAL_METHODS);
    when(discovery.getDiscoveryName()).thenReturn("bound-once");
    when(discovery.discover()).thenReturn(DiscoveryResult.empty());
    DiscoveryManager manager =
        new DiscoveryManager(() -> List.of(discovery), new TargetPostProcessorsRegistry(List.of()), new SimpleMeterRegistry(), 1);
    // Sent before start, so both this event and start itself could bind the discovery; a count of
    // one shows it is bound only once.
    manager.onDiscoveriesChanged(new DiscoveriesChangedEvent());
    manager.start();
    try {
      assertThat(manager.getDiscoveryCount()).isEqualTo(1);
    } finally {
      manager.stop();
    }
  }
}
