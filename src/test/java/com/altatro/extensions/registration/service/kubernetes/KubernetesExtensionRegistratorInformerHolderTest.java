/*
 * Checks that reading services from KubernetesExtensionRegistratorInformerHolder does not block
 * when its informers never start. A mocked KubernetesUtil reports an API and returns a client on a
 * mock server that has no expectations. getServices must return an empty result within ten seconds
 * instead of waiting for a sync that never comes.
 */
package com.altatro.extensions.registration.service.kubernetes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.altatro.kubernetes.KubernetesUtil;

import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class KubernetesExtensionRegistratorInformerHolderTest {

  @Test
  void readersDoNotWaitForeverWhenTheInformersFailToStart() {
    // Without expectations the server answers every list with 404.
    var server = new KubernetesMockServer(false);
    server.init();
    // Mocked so the test decides whether an API is present and which client the holder gets.
    var util = mock(KubernetesUtil.class);
    var informers = new KubernetesExtensionRegistratorInformerHolder(new SimpleMeterRegistry(), util, "altatro");
    try (var client = server.createClient()) {
      // These stubs must be in place before init, which asks for them.
      when(util.isKubernetesApiPresent()).thenReturn(true);
      when(util.getClient()).thenReturn(client);
      informers.init();

      // Runs on a separate thread and is cut off after ten seconds, so a call that blocks fails
      // the test instead of hanging it.
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThat(informers.getServices()).isEmpty());
    } finally {
      // Stops the informers before the server goes away, even if the assertion failed.
      informers.stop();
      server.destroy();
    }
  }
}
