/*
 * Runs a DiscoveryManager with one fixed discovery and a registry holding the two common
 * post-processors, then reads the single target it produces. It checks that the type and agent
 * attributes are added beside the discovered ones. It also checks that processing works on a copy,
 * leaving the discovery's own Target unchanged.
 */
package com.altatro.connector.discovery.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.connector.discovery.DiscoveryManager;
import com.altatro.connector.discovery.TargetPostProcessorsRegistry;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.discovery.Discovery;
import com.altatro.discovery.DiscoveryResult;
import com.altatro.discovery.Target;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The two post-processors as the discovery manager applies them from the registry. */
class CommonTargetPostProcessorsTest {

  @Test
  void everyTargetGetsItsTypeAndTheAgent() throws Exception {
    Target discovered = new Target("host", "h1");
    discovered.addAttribute("host.hostname", "h1");
    var registry =
        new TargetPostProcessorsRegistry(
            List.of(
                new CommonTargetAttributesPostProcessor(),
                new CommonAgentTargetAttributesPostProcessor(
                    new AgentIdentifierService("agent-7"))));
    var manager =
        new DiscoveryManager(
            () -> List.of(new FixedDiscovery(discovered)), registry, new SimpleMeterRegistry(), 1);

    manager.start();
    List<Target> targets = List.of();
    // Polls every 100 ms for at most 50 rounds, about five seconds; if nothing arrives the list
    // stays empty and singleElement fails.
    for (int i = 0; i < 50 && targets.isEmpty(); i++) {
      Thread.sleep(100);
      targets = manager.getTargets().toList();
    }
    // Stopped before the assertions so that a failing assertion cannot leave the manager running.
    manager.stop();

    assertThat(targets)
        .singleElement()
        .satisfies(
            t -> {
              // target.type repeats the target's own type, host here.
              assertThat(t.getAttributeValues("target.type")).containsExactly("host");
              assertThat(t.getAttributeValues("agent.hostname")).containsExactly("agent-7");
              assertThat(t.getAttributeValues("agent.id")).containsExactly("agent-7");
              assertThat(t.getAttributeValues("host.hostname")).containsExactly("h1");
            });
    // the discovery's own target is left as it was
    assertThat(discovered.getAttributes().getAttributes()).containsOnlyKeys("host.hostname");
  }

  /**
   * Returns the same Target instance on every call, which lets the last assertion see whether the
   * manager altered it.
   */
  private record FixedDiscovery(Target target) implements Discovery {
    @Override
    public DiscoveryResult discover() {
      return DiscoveryResult.full(List.of(target), null);
    }

    @Override
    public void clearCache() {}

    @Override
    public String getDiscoveryName() {
      return "fixed";
    }
  }
}
