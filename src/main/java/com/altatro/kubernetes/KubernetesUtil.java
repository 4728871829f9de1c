/*
 * Holds the agent's Kubernetes client and the cluster, node and distribution names it reports.
 * After construction, init builds a fabric8 client with short timeouts and the metrics
 * interceptor, unless access is disabled or KUBERNETES_SERVICE_HOST is absent. activateInternal
 * then adjusts the shared JSON mapper, resolves the names and probes the API server, discarding
 * the client if the probe fails. A null client means no API access; isKubernetesApiPresent reports
 * it, getAgentPodNodeName checks it and the actuator info includes it. deactivate closes the
 * client on shutdown.
 */
package com.altatro.kubernetes;

import static com.altatro.common.AgentUtils.getConfigParam;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.DeserializerCache;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;
import com.google.common.annotations.VisibleForTesting;
import com.altatro.common.SystemInfo;
import com.altatro.configuration.AgentProperties;

import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.RootPaths;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.VersionInfo;
import io.fabric8.kubernetes.client.okhttp.OkHttpClientFactory;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.util.ReflectionUtils;

public class KubernetesUtil implements InfoContributor {

  private static final Logger log = LoggerFactory.getLogger(KubernetesUtil.class);
  private static final String DEFAULT_CLUSTERNAME = "unknown";
  private final MeterRegistry meterRegistry;
  private final AgentProperties properties;
  /**
   * Set only by activateInternal, so it stays null when init returns early and getNodeName and
   * getAgentPodNodeName then return null.
   */
  private String nodeName;
  @Getter private String clusterName;
  @Getter private KubernetesClient client;
  /**
   * Either openshift or kubernetes once the version probe succeeds; null if activation was skipped
   * or the probe threw first.
   */
  @Getter private String distribution;

  public KubernetesUtil(MeterRegistry meterRegistry, AgentProperties properties) {
    this.meterRegistry = meterRegistry;
    this.properties = properties;
  }

  @PostConstruct
  public void init() {
    // Both early returns leave client and all names null, so isKubernetesApiPresent reports false.
    if (properties.isDisableKubernetesAccess()) {
      log.debug("Skipping initialization of Kubernetes client. `disableKubernetesAccess` is set to true.");
      return;
    }

    if (getConfigParam("KUBERNETES_SERVICE_HOST") == null) {
      log.debug("Skipping initialization of Kubernetes client. KUBERNETES_SERVICE_HOST not set.");
      return;
    }

    // Values are milliseconds: 3 s to connect, 5 s per request, up to 3 retries starting at a 500
    // ms backoff.
    Config config  = new ConfigBuilder()
        .withConnectionTimeout(3000)
        .withRequestTimeout(5000)
        .withRequestRetryBackoffLimit(3)
        .withRequestRetryBackoffInterval(500)
        .build();
    try {
      // One instance serves as both interceptor and event listener, so successful calls are timed
      // and failed ones counted under the same meter name.
      final var metricsInterceptor = new KubernetesClientMetricsInterceptor(meterRegistry);
      activateInternal(
          new KubernetesClientBuilder()
              .withConfig(config)
              .withHttpClientFactory(new OkHttpClientFactory() {
                @Override
                protected void additionalConfig(OkHttpClient.Builder builder) {
                  builder.addInterceptor(metricsInterceptor);
                  builder.eventListener(metricsInterceptor);
                }
              }).build());
    } catch (KubernetesClientException e) {
      if (log.isWarnEnabled()) {
        log.warn("Failed to initialize KubernetesClient for {}", config.getMasterUrl(), e);
      }
    }
  }

  /**
   * Changes the process-wide fabric8 JSON mapper, so the mixins apply to every read through it.
   * Deserializers already cached would not see the new mixins; flushing the internal _cache field
   * lets them be rebuilt with the ignore rules. If the field is missing or inaccessible the error
   * is only logged.
   */
  private static void customizeObjectMapper() {
    Serialization.jsonMapper().registerModule(new AfterburnerModule());
    Serialization.jsonMapper().addMixIn(ObjectMeta.class, ObjectMetaMixin.class);
    Serialization.jsonMapper().addMixIn(Pod.class, PodMixin.class);

    try {
      // flush the deserializer cache of the mapper's deserialization context via reflection
      DeserializationContext deserializationContext = Serialization.jsonMapper().getDeserializationContext();
      Field field = ReflectionUtils.findField(deserializationContext.getClass(), "_cache");
      ReflectionUtils.makeAccessible(field);
      Object cache = ReflectionUtils.getField(field, deserializationContext);
      if (cache instanceof DeserializerCache) {
        ((DeserializerCache) cache).flushCachedDeserializers();
      }
    } catch (Exception e) {
      // Logs the stack trace only when debug is on; otherwise a single warning with the message.
      if (log.isDebugEnabled()) {
        log.debug("Failed to flush deserializer cache", e);
      } else {
        log.warn("Failed to flush deserializer cache: {}", e.getMessage());
      }
    }
  }

  @PreDestroy
  public void deactivate() {
    if (client != null) {
      client.close();
    }
  }

  @VisibleForTesting
  public void activateInternal(KubernetesClient k8sClient) {
    // Runs before the probe, so the mapper stays customized even if the client is later discarded.
    customizeObjectMapper();

    nodeName = initNodeName();

    clusterName = initClusterName();
    if (DEFAULT_CLUSTERNAME.equals(getClusterName())) {
      log.warn("ALTATRO_KUBERNETES_CLUSTER_NAME not set. Using '{}' as cluster name.", DEFAULT_CLUSTERNAME);
    }

    try {
      // Assigned before the probe because isOpenshift reads this.client; the catch resets it to
      // null.
      this.client = k8sClient;
      // Acts as a connectivity check; any failure here closes and discards the client.
      VersionInfo version = client.getKubernetesVersion();
      distribution = isOpenshift() ? "openshift" : "kubernetes";

      log.info(
          "Running on {} cluster '{}': {} - {}",
          distribution,
          getClusterName(),
          version.getGitVersion(),
          client.getMasterUrl());

    } catch (Exception e) {
      // Client errors log the stack trace only at debug level, otherwise just the message; any
      // other exception always logs the stack trace.
      if (e instanceof KubernetesClientException) {
        if (log.isDebugEnabled()) {
          log.warn("Could not obtain Kubernetes version.", e);
        } else {
          log.warn("Could not obtain Kubernetes version: {}", e.getMessage());
        }
      } else {
        log.warn("Could not obtain Kubernetes version", e);
      }
      // Closes the passed client, the same instance assigned above, so a failed probe leaves no
      // open client behind.
      k8sClient.close();
      this.client = null;
    }
  }

  private String initClusterName() {
    return getConfigParam("ALTATRO_KUBERNETES_CLUSTER_NAME", DEFAULT_CLUSTERNAME);
  }

  public String getNodeName() {
    return this.nodeName;
  }

  /**
   * Resolution order is ALTATRO_AGENT_NODE_NAME, then HOSTNAME, then the OS host name; null only
   * if all three fail.
   */
  private String initNodeName() {

    String nodeName = getConfigParam("ALTATRO_AGENT_NODE_NAME");
    if (nodeName != null) {
      return nodeName;
    }

    nodeName = getConfigParam("HOSTNAME");
    if (nodeName != null) {
      return nodeName;
    }

    try {
      return SystemInfo.getOperatingSystem().getNetworkParams().getHostName();
    } catch (Exception e) {
      log.warn("Could not read Kubernetes node name", e);
    }

    return null;
  }

  /**
   * Reports OpenShift when the API server's root paths include oapi, with or without a leading
   * slash; a null result, a null list or any error counts as plain Kubernetes.
   */
  private boolean isOpenshift() {
    try {
      RootPaths rootPaths = client.rootPaths();
      if (rootPaths != null) {
        List<String> paths = rootPaths.getPaths();
        if (paths != null) {
          for (String path : paths) {
            if (Objects.equals("/oapi", path) || Objects.equals("oapi", path)) {
              return true;
            }
          }
        }
      }
    } catch (Exception e) {
      // ignore
      log.debug("Could not verify kubernetes distribution - error while verifying available paths: {}", e.getMessage());
    }

    return false;
  }

  public boolean isKubernetesApiPresent() {
    return client != null;
  }

  // Expose information to spring boot actuator
  @Override
  public void contribute(Info.Builder builder) {
    // HashMap accepts the null values that clusterName, nodeName or distribution hold when
    // activation was skipped or failed.
    Map<String, Object> details = new HashMap<>();
    details.put("apiPresent", isKubernetesApiPresent());
    details.put("clusterName", getClusterName());
    details.put("nodeName", getNodeName());
    details.put("distribution", getDistribution());
    builder.withDetail("kubernetes", details);
  }

  /**
   * Without a client it falls back to the resolved node name. With one, it looks up the pod named
   * nodeName in the namespace from ALTATRO_AGENT_POD_NAMESPACE and returns the node that pod runs
   * on. Any exception along the call chain is logged and yields null.
   */
  public String getAgentPodNodeName() {
    if (!isKubernetesApiPresent()) {
      return this.nodeName;
    }
    try {
      return this.client
          .pods()
          .inNamespace(getConfigParam("ALTATRO_AGENT_POD_NAMESPACE"))
          .withName(nodeName)
          .get()
          .getSpec()
          .getNodeName();
    } catch (Exception e) {
      log.error("Error while getting agent pod node name", e);
      return null;
    }
  }
}
