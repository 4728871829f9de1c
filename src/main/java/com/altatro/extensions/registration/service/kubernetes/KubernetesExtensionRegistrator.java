/*
 * Derives extension endpoints from Kubernetes pods and services that carry the registration
 * annotation. getExtensions maps each debounced pod snapshot from the informer holder to a new
 * set. Every running, ready pod contributes extensions from annotated services whose selector
 * matches it, plus its own annotation addressed by its pod IP. A service is addressed by its
 * cluster DNS name and gathers ports and IPs from all pods its selector matches. Both paths end in
 * one builder that applies the label include and exclude filters, parses the annotation JSON and
 * creates one root GET endpoint per listed extension.
 */
package com.altatro.extensions.registration.service.kubernetes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.altatro.extensions.common.configuration.ExtensionKitProperties.Label;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.registration.service.ExtensionRegistrator;
import com.altatro.kubernetes.KubernetesUtil;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.LoadBalancerIngress;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.client.readiness.Readiness;
import io.fabric8.kubernetes.client.utils.PodStatusUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;

public class KubernetesExtensionRegistrator implements ExtensionRegistrator {

  private static final Logger log = LoggerFactory.getLogger(KubernetesExtensionRegistrator.class);
  /**
   * The newer annotation name takes precedence; the deprecated one is read only when the newer key
   * is absent.
   */
  public static final String ANNOTATION_NAME_DEPRECATED = "altatro.com/extension-auto-discovery";
  public static final String ANNOTATION_NAME = "altatro.com/extension-auto-registration";
  /**
   * Passed to the informer holder's pod feed to debounce snapshots.
   */
  public static final Duration DEFAULT_SERVICE_CHANGE_DEBOUNCE_TIME = Duration.ofSeconds(5);
  private final KubernetesInformerHolder kubernetesInformerHolder;
  private final ObjectMapper objectMapper;
  private final KubernetesUtil kubernetesUtil;
  private final Duration debounceTime;
  /**
   * A workload must carry all of these labels with equal values; null or empty turns this filter
   * off.
   */
  private final List<Label> matchLabels;
  /**
   * Workloads carrying all of these labels are skipped; null or empty turns this filter off.
   */
  private final List<Label> matchLabelsExclude;

  public KubernetesExtensionRegistrator(KubernetesInformerHolder kubernetesInformerHolder,
    ObjectMapper objectMapper, KubernetesUtil kubernetesUtil,
    List<Label> matchLabels,
    List<Label> matchLabelsExclude
  ) {
    this(kubernetesInformerHolder, objectMapper, kubernetesUtil, DEFAULT_SERVICE_CHANGE_DEBOUNCE_TIME, matchLabels, matchLabelsExclude);
  }

  /**
   * Lets tests choose the debounce time.
   */
  @VisibleForTesting
  KubernetesExtensionRegistrator(KubernetesInformerHolder kubernetesInformerHolder,
    ObjectMapper objectMapper, KubernetesUtil kubernetesUtil, Duration debounceTime,
    List<Label> matchLabels,
    List<Label> matchLabelsExclude) {
    this.kubernetesInformerHolder = kubernetesInformerHolder;
    this.objectMapper = objectMapper;
    this.kubernetesUtil = kubernetesUtil;
    this.debounceTime = debounceTime;
    this.matchLabels = matchLabels;
    this.matchLabelsExclude = matchLabelsExclude;
  }

  @Override
  public Flux<Set<Extension>> getExtensions() {
    if (!kubernetesUtil.isKubernetesApiPresent()) {
      log.info("Kubernetes context not available. Will not attempt auto-registration of extensions.");
      return Flux.empty();
    }

    log.info("Starting Kubernetes auto-registration of extensions.");
    // Every pod snapshot yields a fresh set built from all pods, so vanished pods drop their
    // extensions.
    return kubernetesInformerHolder.getPods(debounceTime)
      .map(pods -> pods.stream().flatMap(this::toExtensions).collect(Collectors.toSet()));
  }

  private Map<String, String> toMap(List<Label> labels) {
    // Duplicate label keys make Collectors.toMap throw IllegalStateException.
    return labels.stream().collect(Collectors.toMap(Label::getKey, Label::getValue));
  }

  private Stream<Extension> toExtensions(Pod pod) {
    // A pod that is not running or not ready contributes nothing, neither directly nor through
    // services.
    if (!PodStatusUtil.isRunning(pod)) {
      log.debug("Pod {} is not running. Skipping auto-registration of extensions.", pod.getMetadata().getName());
      return Stream.empty();
    }
    if (!Readiness.isPodReady(pod)) {
      log.debug("Pod {} is not ready. Skipping auto-registration of extensions.", pod.getMetadata().getName());
      return Stream.empty();
    }

    // A service counts only if it has the annotation and a selector that matches this pod's
    // labels.
    Stream<Extension> fromServices = kubernetesInformerHolder.getServices().stream()
      .filter(s -> getAltatroExtensionAnnotation(s).isPresent())
      .filter(service -> service.getSpec() != null
        && service.getSpec().getSelector() != null
        && workloadMatchesSelector(pod, service.getSpec().getSelector()))
      .peek(service -> log.debug("Found service {} for pod {}.", service.getMetadata().getName(), pod.getMetadata().getName()))
      .flatMap(this::toExtensions);

    if (getAltatroExtensionAnnotation(pod).isPresent()) {
      String podIP = pod.getStatus().getPodIP();
      // Without a pod IP the pod's own annotation is skipped, but the service extensions remain.
      if (StringUtils.isBlank(podIP)) {
        log.debug("Cannot auto-register extensions for pod {} in {} because the pod has no IP.", pod.getMetadata().getName(), pod.getMetadata().getNamespace());
        return fromServices;
      }
      String url = "://" + podIP;
      Stream<Extension> fromPod = toExtensions(pod, url, getAdditionalPortsOfPod(pod), Set.of(podIP));

      return Stream.concat(fromServices, fromPod);
    }
    return fromServices;
  }


  private Stream<Extension> toExtensions(Service service) {
    // Each port maps to the source it came from; a pod port with the same number later replaces
    // the ServicePort label.
    HashMap<Integer, String> additionalPorts = new HashMap<>();
    if (service.getSpec() != null && service.getSpec().getPorts() != null) {
      for (ServicePort p : service.getSpec().getPorts()) {
        additionalPorts.put(p.getPort(), "ServicePort");
      }
    }

    HashSet<String> ips = new HashSet<>();
    // Load balancer ingress IPs join the allowed IPs.
    if (service.getStatus() != null && service.getStatus().getLoadBalancer() != null && service.getStatus().getLoadBalancer().getIngress() != null) {
      for (LoadBalancerIngress i : service.getStatus().getLoadBalancer().getIngress()) {
        if (StringUtils.isNotBlank(i.getIp())) {
          ips.add(i.getIp());
        }
      }
    }

    // Uses every pod from the holder, not only running ones, to gather ports and IPs.
    for (Pod pod : kubernetesInformerHolder.getPods()) {
      if (service.getSpec() != null
        && service.getSpec().getSelector() != null
        && workloadMatchesSelector(pod, service.getSpec().getSelector())
      ) {
        log.debug("Found pod {} for service {}.", pod.getMetadata().getName(), service.getMetadata().getName());
        additionalPorts.putAll(getAdditionalPortsOfPod(pod));
        if (pod.getStatus() != null && pod.getStatus().getPodIP() != null) {
          ips.add(pod.getStatus().getPodIP());
          log.debug("Pod {} has IP {}. Adding ip to restricted Endpoints.", pod.getMetadata().getName(), pod.getStatus().getPodIP());
        } else {
          log.warn("Pod {} has no IP. Cannot add ip to restricted Endpoints.", pod.getMetadata().getName());
        }
      }
    }

    // Example: service "ext" in namespace "altatro" gives "://ext.altatro.svc.cluster.local".
    String url = "://%s.%s.svc.cluster.local".formatted(service.getMetadata().getName(), service.getMetadata().getNamespace());
    return toExtensions(service, url, additionalPorts, ips);
  }

  /**
   * Builds port-to-source labels from the container ports and HTTP probe ports of all containers,
   * and a later entry for the same port replaces the label. For example, container port 8080 and a
   * readiness probe on 8081 give {8080=ContainerPort, 8081=ReadinessProbe}.
   */
  private Map<Integer, String> getAdditionalPortsOfPod(Pod pod) {
    if (pod.getSpec() != null && pod.getSpec().getContainers() != null) {
      HashMap<Integer, String> additionalPorts = new HashMap<>();
      for (Container c : pod.getSpec().getContainers()) {
        c.getPorts().forEach(p -> additionalPorts.put(p.getContainerPort(), "ContainerPort"));

        var livenessProbe = c.getLivenessProbe();
        if (livenessProbe != null) {
          var httpGet = livenessProbe.getHttpGet();
          if (httpGet != null) {
            additionalPorts.put(httpGet.getPort().getIntVal(), "LivenessProbe");
          }
        }

        var readinessProbe = c.getReadinessProbe();
        if (readinessProbe != null) {
          var httpGet = readinessProbe.getHttpGet();
          if (httpGet != null) {
            additionalPorts.put(httpGet.getPort().getIntVal(), "ReadinessProbe");
          }
        }
      }

      // Port 8081 is added as the health port only when no container has an HTTP liveness or
      // readiness probe.
      if(!additionalPorts.containsValue("ReadinessProbe") && !additionalPorts.containsValue("LivenessProbe")) {
        log.debug("Adding additional port 8081 to extension {} for default HealthPort", pod.getMetadata().getName());
        additionalPorts.put(8081, "Defaulted HealthPort");
      }

      log.debug("AdditionalPorts for extensions for pod {} in {}: {}", pod.getMetadata().getName(), pod.getMetadata().getNamespace(), additionalPorts);
      return additionalPorts;
    } else {
      log.trace("Cannot auto-register extensions for pod {} in {} because the pod has no spec or containers.", pod.getMetadata().getName(), pod.getMetadata().getNamespace());
      // A pod with no spec or containers yields an empty map, without the default health port.
      return Map.of();
    }
  }

  /**
   * Checks run in order: annotation present, include labels, exclude labels, then the JSON parse;
   * any failure yields no extensions.
   */
  private Stream<Extension> toExtensions(HasMetadata workload, String urlWithoutScheme, Map<Integer, String> additionalPorts, Set<String> ips) {
    Optional<String> value = getAltatroExtensionAnnotation(workload);
    if (value.isEmpty()) {
      return Stream.empty();
    }
    if (!CollectionUtils.isEmpty(this.matchLabels) && !workloadMatchesSelector(workload, toMap(this.matchLabels))){
      log.debug("exclude extension-autoregistration-candidate {}, because it does not match matchLabels", workload.getMetadata().getName());
      return Stream.empty();
    }
    // Exclusion needs all listed labels; with exclude {team=a, tier=x} a workload with only team=a
    // is kept.
    if (!CollectionUtils.isEmpty(this.matchLabelsExclude) && workloadMatchesSelector(workload, toMap(this.matchLabelsExclude))){
      log.debug("exclude extension-autoregistration-candidate {}, because it matches matchLabelsExclude", workload.getMetadata().getName());
      return Stream.empty();
    }
    KubernetesExtensionRegistrationAnnotation annotation;
    try {
      // Invalid JSON is logged at info level, and the workload is skipped.
      annotation = objectMapper.readValue(value.get(), KubernetesExtensionRegistrationAnnotation.class);
    } catch (JsonProcessingException ex) {
      log.info("{} {} in namespace {} defines annotation {} with invalid JSON content: {}", workload.getKind(), workload.getMetadata().getName(), workload.getMetadata().getNamespace(), ANNOTATION_NAME, ex.getMessage());
      return Stream.empty();
    }

    if (annotation.extensions() == null) {
      return Stream.empty();
    }
    return annotation.extensions().stream().map(e -> {
      StringBuilder extensionUrl = new StringBuilder().append(e.protocol()).append(urlWithoutScheme);
      if (e.port() != null) {
        extensionUrl.append(":").append(e.port());
      }
      if (StringUtils.isNotBlank(e.path())) {
        extensionUrl.append(e.path());
      }
      // The source is the class name and the type is left null; all extensions from one workload
      // share its ports and IPs.
      return new Extension(
        KubernetesExtensionRegistrator.class.getSimpleName(),
        null,
        HttpEndpointRef.createRoot("GET", extensionUrl.toString(), null, additionalPorts, ips, null)
      );
    });
  }

  private static Optional<String> getAltatroExtensionAnnotation(HasMetadata workload) {
    Map<String, String> annotations = workload.getMetadata().getAnnotations();
    if (annotations == null) {
      return Optional.empty();
    }
    // If the newer key is present with a null value, the result is empty and there is no fallback
    // to the deprecated name.
    if (annotations.containsKey(ANNOTATION_NAME)) {
      return Optional.ofNullable(annotations.get(ANNOTATION_NAME));
    } else {
      return Optional.ofNullable(annotations.get(ANNOTATION_NAME_DEPRECATED));
    }
  }

  /**
   * Exact key and value match for every selector entry; like a service without a selector, an
   * empty selector matches no workload, and a workload with no labels never matches.
   */
  private static boolean workloadMatchesSelector(HasMetadata workload, Map<String, String> selector) {
    Map<String, String> labels = workload.getMetadata().getLabels();
    return labels != null && !selector.isEmpty() && selector.entrySet().stream().allMatch(
      e -> labels.containsKey(e.getKey()) && labels.get(e.getKey()).equals(e.getValue())
    );
  }
}
