/*
 * Starts KubernetesUtil through the start helper, which writes six system properties and calls
 * init, once against a seeded KubernetesStub and once against a loopback port where nothing
 * listens. Because those properties are process-wide, the AfterEach hook removes every key in
 * SETTINGS, so each key start writes must be listed there. The second case then feeds the same
 * util to the extension registration classes.
 */
package com.altatro.kubernetes;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.configuration.AgentProperties;
import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.extensions.registration.service.kubernetes.KubernetesExtensionRegistrator;
import com.altatro.extensions.registration.service.kubernetes.KubernetesExtensionRegistratorInformerHolder;
import com.altatro.stubs.kubernetes.KubernetesStub;

import io.fabric8.kubernetes.api.model.NodeBuilder;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.info.Info;

/**
 * KubernetesUtil as the agent starts it: settings from system properties (as from the
 * environment), API server = the Kubernetes stand-in over http.
 */
class KubernetesUtilTest {
  private static final List<String> SETTINGS = List.of("KUBERNETES_SERVICE_HOST", "kubernetes.master",
      "kubernetes.auth.tryKubeConfig", "ALTATRO_AGENT_NODE_NAME", "ALTATRO_AGENT_POD_NAMESPACE",
      "ALTATRO_KUBERNETES_CLUSTER_NAME");

  @AfterEach
  void clearSettings() {
    SETTINGS.forEach(System::clearProperty);
  }

  @Test
  void reportsClusterAndNodeFactsFromTheApiServer() throws IOException {
    var server = KubernetesStub.start(false, 0, null);
    try (var client = server.createClient()) {
      client.nodes().resource(new NodeBuilder().withNewMetadata().withName("stub-node").endMetadata().build()).create();
      // The pod's name matches the ALTATRO_AGENT_NODE_NAME value that start sets, and it sits in
      // the ALTATRO_AGENT_POD_NAMESPACE value. Its spec.nodeName, stub-node, is what
      // getAgentPodNodeName is expected to return.
      client.pods().inNamespace("altatro").resource(new PodBuilder()
          .withNewMetadata().withName("altatro-agent").endMetadata()
          .withNewSpec().withNodeName("stub-node").endSpec().build()).create();
      // Seeding comes first, so both resources already exist on the API server when init runs.
      var util = start("http://127.0.0.1:" + server.getPort());
      try {
        assertThat(util.isKubernetesApiPresent()).isTrue();
        assertThat(util.getAgentPodNodeName()).isEqualTo("stub-node");
        // isEqualTo on a Map demands exactly these four entries. nodeName here is the raw setting
        // altatro-agent, not the pod's node.
        assertThat(info(util)).isEqualTo(Map.of("apiPresent", true, "clusterName", "test-cluster",
            "nodeName", "altatro-agent", "distribution", "kubernetes"));
      } finally {
        // The inner finally deactivates the util while the server is still up. The outer one
        // destroys the server even if seeding or start throws.
        util.deactivate();
      }
    } finally {
      server.destroy();
    }
  }

  @Test
  void unreachableApiServerLeavesTheAgentWithoutKubernetes() throws IOException {
    int closedPort;
    // Binding port 0 and closing the socket at once yields a loopback port with nothing listening,
    // so connections to it are normally refused.
    try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    var util = start("http://127.0.0.1:" + closedPort);

    assertThat(util.isKubernetesApiPresent()).isFalse();
    assertThat(info(util)).containsEntry("apiPresent", false);
    var meterRegistry = new SimpleMeterRegistry();
    var informers = new KubernetesExtensionRegistratorInformerHolder(meterRegistry, util, null);
    // The informers are initialized before the registrator is built on them. With no API present,
    // the registrator is expected to offer nothing.
    informers.init();
    var registrator = new KubernetesExtensionRegistrator(informers,
        ConnectivityConfiguration.createObjectMapper(), util, List.of(), List.of());
    // block() waits for the reactive hasElements result and turns it into a plain boolean.
    assertThat(registrator.getExtensions().hasElements().block()).isFalse();
  }

  private static KubernetesUtil start(String masterUrl) {
    System.setProperty("KUBERNETES_SERVICE_HOST", "127.0.0.1");
    System.setProperty("kubernetes.master", masterUrl);
    System.setProperty("kubernetes.auth.tryKubeConfig", "false");
    System.setProperty("ALTATRO_AGENT_NODE_NAME", "altatro-agent");
    System.setProperty("ALTATRO_AGENT_POD_NAMESPACE", "altatro");
    System.setProperty("ALTATRO_KUBERNETES_CLUSTER_NAME", "test-cluster");
    var util = new KubernetesUtil(new SimpleMeterRegistry(), new AgentProperties());
    util.init();
    return util;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> info(KubernetesUtil util) {
    var builder = new Info.Builder();
    util.contribute(builder);
    // This is an unchecked cast of the kubernetes detail. A util that contributed no such detail
    // gives null here, and the assertions then fail.
    return (Map<String, Object>) builder.build().getDetails().get("kubernetes");
  }
}
