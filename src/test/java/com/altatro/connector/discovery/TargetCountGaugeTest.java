/*
 * Checks that TargetSubmitter sets the discovery.targets gauge, tagged by target type, from the
 * SubmitResult of each full resubmit. The mocked operations return three host targets and then
 * one. The mocked manager yields no targets, so the gauge can only be following the submit result.
 */
package com.altatro.connector.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.altatro.discovery.Target;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.core.task.support.TaskExecutorAdapter;

/** The discovery.targets gauge shows the target count of the latest submit per type. */
class TargetCountGaugeTest {

  @Test
  void gaugeFollowsTheLatestSubmit() {
    SimpleMeterRegistry meters = new SimpleMeterRegistry();
    TargetSubmitOperations operations = mock(TargetSubmitOperations.class);
    // Consecutive answers: the first reset returns three hosts, and each later one returns a
    // single host.
    when(operations.submitTargetReset(any(), any(), any())).thenReturn(submitted(3), submitted(1));
    DiscoveryManager discoveryManager = mock(DiscoveryManager.class);
    // thenAnswer builds a new empty stream per call, since a stream can be consumed only once.
    when(discoveryManager.getTargets()).thenAnswer(invocation -> Stream.empty());
    // A same-thread executor means submitTargets has finished, gauge included, before the
    // assertion reads it.
    TargetSubmitter submitter = new TargetSubmitter(operations, discoveryManager, meters, new TaskExecutorAdapter(Runnable::run));
    UUID agentId = UUID.randomUUID();

    submitter.submitTargets(agentId, TargetSubmitter.TriggerType.RESUBMIT_REQUEST_FULL, Set.of());
    // 3 after the first submit and 1 after the second, so each submit replaces the value rather
    // than adding to it.
    assertThat(meters.get("discovery.targets").tag("type", "host").gauge().value()).isEqualTo(3);

    submitter.submitTargets(agentId, TargetSubmitter.TriggerType.RESUBMIT_REQUEST_FULL, Set.of());
    assertThat(meters.get("discovery.targets").tag("type", "host").gauge().value()).isEqualTo(1);
  }

  private static SubmitResult submitted(int hosts) {
    // Hosts h0 up to h(n-1), all of host type, the only tag the test reads.
    List<VersionedTarget> targets = IntStream.range(0, hosts).mapToObj(i -> VersionedTarget.from(new Target(Target.TYPE_HOST, "h" + i))).toList();
    return new SubmitResult(UUID.randomUUID(), targets, Instant.now(), false);
  }
}
