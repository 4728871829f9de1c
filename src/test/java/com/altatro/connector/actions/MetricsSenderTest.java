/*
 * Starts a PlatformStub on a free port and points a MetricsSender at it. Two platform threads each
 * push 2000 metrics through startSendMetrics at the same time. After both threads finish,
 * preDestroy stops the sender, and the test waits until the /agent/metrics bodies add up to 4000
 * entries.
 */
package com.altatro.connector.actions;

import static org.awaitility.Awaitility.await;

import com.altatro.common.Metric;
import com.altatro.stubs.platform.PlatformStub;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.WebClient;

/** Metrics that two action executions emit at the same time all reach the platform. */
class MetricsSenderTest {

  @Test
  void sendsEveryMetricOfConcurrentExecutions() throws InterruptedException {
    try (PlatformStub platform = PlatformStub.start(0, 0, null)) {
      MetricsSender sender = new MetricsSender(WebClient.create(platform.baseUrl()));
      // No container calls the lifecycle methods, so postConstruct has to run before any
      // startSendMetrics call.
      sender.postConstruct();
      List<Thread> executions =
          Stream.of("a", "b")
              .map(id -> Thread.ofPlatform().start(() -> sender.startSendMetrics("1", id, listener -> {
                for (int i = 0; i < 2000; i++) {
                  listener.accept(new Metric(Instant.now()));
                }
              })))
              .toList();
      for (Thread execution : executions) {
        execution.join();
      }
      // Called only after both threads have joined. The wait below gives sending up to 30 seconds
      // to finish after preDestroy.
      sender.preDestroy();
      await()
          .atMost(Duration.ofSeconds(30))
          .until(() -> platform.receivedBodies("/agent/metrics").stream().mapToInt(JsonNode::size).sum() == 4000);
    }
  }
}
