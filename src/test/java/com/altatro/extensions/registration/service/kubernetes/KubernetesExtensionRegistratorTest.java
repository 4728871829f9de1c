/*
 * Runs KubernetesExtensionRegistrator against a Kubernetes mock server set up once for the class.
 * The setup creates one annotated service and several pods: a pod the service selects, an
 * annotated pod using the deprecated name, a pod with unreadable JSON, a Pending pod and a pod in
 * another namespace. Informers watch the altatro namespace through a KubernetesUtil on the same
 * server. Each test builds its registrator through a helper that takes include and exclude label
 * lists. The first test subscribes and follows the emissions while a pod is added and deleted. The
 * second reads one emission under each kind of filter.
 */
package com.altatro.extensions.registration.service.kubernetes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.configuration.AgentProperties;
import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.extensions.common.configuration.ExtensionKitProperties.Label;
import com.altatro.extensions.common.model.Extension;
import com.altatro.kubernetes.KubernetesUtil;
import com.altatro.stubs.kubernetes.KubernetesStub;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.ProbeBuilder;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Services and pods carrying the registration annotation, read through the informers from the
 * Kubernetes stand-in. All pods sit on 127.0.0.1; nothing here calls the URLs.
 */
class KubernetesExtensionRegistratorTest {
  /**
   * Built from the service name, its namespace, port 8080 and path "/".
   */
  private static final String SERVICE_URL = "http://extension.altatro.svc.cluster.local:8080/";
  /**
   * The annotated pod's IP and port. The scheme is https because of its tls.server entry, and with
   * no path there is no trailing slash.
   */
  private static final String POD_URL = "https://127.0.0.1:8443";

  /**
   * Static because the setup and teardown run once for the class in static methods.
   */
  private static KubernetesMockServer server;
  private static KubernetesClient client;
  private static KubernetesUtil util;
  private static KubernetesExtensionRegistratorInformerHolder informers;

  @BeforeAll
  static void start() throws IOException {
    server = KubernetesStub.start(false, 0, null);
    // Used by the test to create and delete resources. The registrator code uses its own client
    // through util.
    client = server.createClient();
    // Labelled team=b. Its selector app=extension picks the pod extension-0, which carries no
    // annotation of its own.
    create(new ServiceBuilder()
        .withNewMetadata().withName("extension").withNamespace("altatro").withLabels(Map.of("team", "b"))
        .withAnnotations(Map.of(KubernetesExtensionRegistrator.ANNOTATION_NAME,
            "{\"extensions\":[{\"port\":8080,\"path\":\"/\"}]}"))
        .endMetadata()
        .withNewSpec().withSelector(Map.of("app", "extension")).addNewPort().withPort(8080).endPort().endSpec()
        .build());
    // The readiness probe on 8081 shows up among the service's additional ports.
    var selected = pod("extension-0", Map.of("app", "extension"), null, 8080, "Running");
    selected.getSpec().getContainers().getFirst().setReadinessProbe(
        new ProbeBuilder().withNewHttpGet().withPort(new IntOrString(8081)).endHttpGet().build());
    create(selected);
    // The deprecated annotation name; a tls.server entry means https.
    create(pod("annotated", Map.of("team", "a"), Map.of(KubernetesExtensionRegistrator.ANNOTATION_NAME_DEPRECATED,
        "{\"extensions\":[{\"port\":8443,\"tls\":{\"server\":{}}}]}"), 8443, "Running"));
    // The annotation is not valid JSON, so this pod is never registered and must not disturb the
    // others.
    create(pod("invalid", Map.of(), Map.of(KubernetesExtensionRegistrator.ANNOTATION_NAME, "{not json"), 8444, "Running"));
    // Its phase is Pending, so it stays out of the expected set despite a valid annotation.
    create(pod("pending", Map.of(), Map.of(KubernetesExtensionRegistrator.ANNOTATION_NAME,
        "{\"extensions\":[{\"port\":8445}]}"), 8445, "Pending"));
    var elsewhere = pod("elsewhere", Map.of(), Map.of(KubernetesExtensionRegistrator.ANNOTATION_NAME,
        "{\"extensions\":[{\"port\":8446}]}"), 8446, "Running");
    // Sits outside the altatro namespace that the holder watches.
    elsewhere.getMetadata().setNamespace("other");
    create(elsewhere);

    util = new KubernetesUtil(new SimpleMeterRegistry(), new AgentProperties());
    util.activateInternal(server.createClient());
    // Watches only the altatro namespace.
    informers = new KubernetesExtensionRegistratorInformerHolder(new SimpleMeterRegistry(), util, "altatro");
    informers.init();
  }

  @AfterAll
  static void stop() {
    // Teardown runs in the reverse order of setup.
    informers.stop();
    util.deactivate();
    client.close();
    server.destroy();
  }

  @Test
  void registersAnnotatedServicesAndReadyPodsAndFollowsChanges() {
    var latest = new AtomicReference<Set<Extension>>(Set.of());
    // Empty include and exclude lists mean no label filter.
    var watching = registrator(List.of(), List.of()).getExtensions().subscribe(latest::set);
    try {
      // The wait covers the informers' first sync. Equality also proves that the invalid, pending
      // and other-namespace pods are left out.
      await().atMost(Duration.ofSeconds(20)).until(() -> urls(latest.get()).equals(Set.of(SERVICE_URL, POD_URL)));
      var byUrl = latest.get().stream()
          .collect(Collectors.toMap(e -> e.httpEndpointRef().getUrl().toString(), e -> e));
      // The annotations name no type, so every type stays null.
      assertThat(byUrl.values()).extracting(Extension::type).containsOnlyNulls();
      // The service is restricted to its port and the ports and addresses of the pods it selects.
      assertThat(byUrl.get(SERVICE_URL).httpEndpointRef().getAdditionalPorts())
          .isEqualTo(Map.of(8080, "ContainerPort", 8081, "ReadinessProbe"));
      // Its addresses come from the pods it selects. Here that is only extension-0 at 127.0.0.1.
      assertThat(byUrl.get(SERVICE_URL).httpEndpointRef().getIps()).containsExactly("127.0.0.1");
      // The pod has no probe, yet 8081 is still added and labelled as defaulted.
      assertThat(byUrl.get(POD_URL).httpEndpointRef().getAdditionalPorts())
          .isEqualTo(Map.of(8443, "ContainerPort", 8081, "Defaulted HealthPort"));

      create(pod("late", Map.of(), Map.of(KubernetesExtensionRegistrator.ANNOTATION_NAME,
          "{\"extensions\":[{\"port\":9000,\"path\":\"/late\"}]}"), 9000, "Running"));
      await().atMost(Duration.ofSeconds(20)).until(() -> urls(latest.get()).contains("http://127.0.0.1:9000/late"));
      client.pods().inNamespace("altatro").withName("late").delete();
      // After the delete, the set falls back to exactly the two original urls.
      await().atMost(Duration.ofSeconds(20)).until(() -> urls(latest.get()).equals(Set.of(SERVICE_URL, POD_URL)));
    } finally {
      watching.dispose();
    }
  }

  @Test
  void labelFiltersApplyToEachWorkloadsOwnLabels() {
    // Only the pod annotated with the deprecated name carries team=a. The service is labelled
    // team=b.
    var team = List.of(new Label("team", "a"));
    // As an include filter it keeps just that pod. As an exclude filter it leaves just the
    // service, so each filter is checked against the workload's own labels and not those of the
    // pods it selects.
    assertThat(urls(registrator(team, List.of()).getExtensions().blockFirst(Duration.ofSeconds(20))))
        .containsExactly(POD_URL);
    assertThat(urls(registrator(List.of(), team).getExtensions().blockFirst(Duration.ofSeconds(20))))
        .containsExactly(SERVICE_URL);
  }

  private static KubernetesExtensionRegistrator registrator(List<Label> matchLabels, List<Label> matchLabelsExclude) {
    return new KubernetesExtensionRegistrator(informers, ConnectivityConfiguration.createObjectMapper(), util,
        Duration.ofMillis(200), matchLabels, matchLabelsExclude);
  }

  private static Pod pod(String name, Map<String, String> labels, Map<String, String> annotations, int port, String phase) {
    return new PodBuilder()
        .withNewMetadata().withName(name).withNamespace("altatro").withLabels(labels).withAnnotations(annotations)
        .endMetadata()
        .withNewSpec().addNewContainer().withName("extension").withImage("extension")
        .addNewPort().withContainerPort(port).endPort().endContainer().endSpec()
        .withNewStatus().withPhase(phase).withPodIP("127.0.0.1")
        .addNewCondition().withType("Ready").withStatus("True").endCondition().endStatus()
        .build();
  }

  private static void create(HasMetadata resource) {
    client.resource(resource).create();
  }

  private static Set<String> urls(Set<Extension> extensions) {
    return extensions.stream().map(e -> e.httpEndpointRef().getUrl().toString()).collect(Collectors.toSet());
  }
}
