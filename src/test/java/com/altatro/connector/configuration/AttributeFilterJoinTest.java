/*
 * Checks that the targets a DiscoveryManager hands out keep only the attributes the agent's filter
 * lets through, while gaining target.type and agent.id. One anonymous discovery returns a single
 * container target with three attributes. The manager works after start returns, so the test waits
 * for the first target before reading it. It stops the manager in finally so the manager does not
 * outlive the case.
 */
package com.altatro.connector.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.connector.discovery.DiscoveryManager;
import com.altatro.connector.discovery.TargetPostProcessorsRegistry;
import com.altatro.discovery.Discovery;
import com.altatro.discovery.DiscoveryResult;
import com.altatro.discovery.Target;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The agent's attribute filter (default excludes) applies to the targets it shows and submits. */
class AttributeFilterJoinTest extends AgentWithStandInsTest {
  /**
   * The shared agent's registry, injected so the hand-built manager applies the same
   * post-processors as the running agent.
   */
  @Autowired TargetPostProcessorsRegistry postProcessors;

  @Test
  void targetsKeepOnlyTheAttributesTheFilterKeeps() {
    Target container = new Target(Target.TYPE_CONTAINER, "web");
    container.addAttribute("container.name", "web");
    container.addAttribute("container.image", "sha256:0123abcd");
    container.addAttribute("label.io.kubernetes.pod.name", "web-0");
    Discovery discovery =
        new Discovery() {
          public DiscoveryResult discover() {
            return DiscoveryResult.full(List.of(container), null);
          }

          public void clearCache() {}

          public String getDiscoveryName() {
            return "attribute-filter-join";
          }
        };
    // Built by hand so that only this one discovery is polled, but with the agent's own
    // post-processor registry.
    DiscoveryManager manager = new DiscoveryManager(() -> List.of(discovery), postProcessors, new SimpleMeterRegistry(), 1);
    manager.start();
    try {
      // Waits up to five seconds for a first target; getTargets returns a fresh stream on each
      // call, so it can be read again below.
      await().atMost(Duration.ofSeconds(5)).until(() -> manager.getTargets().findAny().isPresent());
      Target shown = manager.getTargets().findFirst().orElseThrow();
      // The discovery never sets target.type or agent.id, so finding them shows the
      // post-processors ran; the image and pod label attributes must be gone.
      assertThat(shown.getAttributes().toMap().keySet())
          .contains("container.name", "target.type", "agent.id")
          .doesNotContain("container.image", "label.io.kubernetes.pod.name");
    } finally {
      manager.stop();
    }
  }
}
