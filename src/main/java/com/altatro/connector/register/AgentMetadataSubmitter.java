/*
 * Reports agent metadata to the platform's /agent/meta endpoint: agent id, agent type, log level,
 * build version and time, clock drift, and Kubernetes cluster, pod and namespace where available.
 * Each registration success event builds a fresh request and queues it on an AsyncItemProcessor,
 * but only when the registration changed or the request differs from the last accepted one.
 * submitMetadata, run by the processor, makes a blocking POST. It publishes a
 * PlatformVersionReceivedEvent when the reply names a platform version and updates lastRequest,
 * the state it shares with the change check.
 */
package com.altatro.connector.register;

import com.altatro.common.AgentUtils;
import com.altatro.connector.agent.AgentLogService;
import com.altatro.connector.utils.AsyncItemProcessor;
import com.altatro.kubernetes.KubernetesUtil;
import com.altatro.shared.connector.api.register.SubmitAgentMetadataRequest;
import com.altatro.shared.connector.api.register.SubmitAgentMetadataResponse;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

public class AgentMetadataSubmitter {
  private static final Logger log = LoggerFactory.getLogger(AgentMetadataSubmitter.class);
  private final WebClient webClient;
  private final AgentLogService agentLogService;
  /**
   * Computed once while the instance is constructed, from the KUBERNETES_SERVICE_HOST environment
   * variable, so the reported type is fixed for the agent's lifetime.
   */
  private final String agentType = getAgentType();
  private final KubernetesUtil util;
  private final BuildProperties buildProperties;
  /**
   * The last request the platform accepted. It is null before the first success and after any
   * failure, which makes the next registration event resend.
   */
  private SubmitAgentMetadataRequest lastRequest;
  private final AsyncItemProcessor<SubmitAgentMetadataRequest> processor;
  private final MeterRegistry meterRegistry;
  private final ApplicationEventPublisher publisher;

  public AgentMetadataSubmitter(
      WebClient webClient,
      AgentLogService agentLogService,
      KubernetesUtil util,
      BuildProperties buildProperties,
      AsyncTaskExecutor executor,
      MeterRegistry meterRegistry,
      ApplicationEventPublisher publisher) {
    this.webClient = webClient;
    this.agentLogService = agentLogService;
    this.util = util;
    this.buildProperties = buildProperties;
    this.processor = new AsyncItemProcessor<>(executor, request -> {
      log.trace("processing request: {} and submitting Metadata", request);
      submitMetadata(request);
    });
    this.meterRegistry = meterRegistry;
    this.publisher = publisher;
  }

  @EventListener
  public void onRegistrationSuccessEvent(RegistrationSuccessEvent event) {
    SubmitAgentMetadataRequest request = createRequest(event.getAgentId());
    // A changed registration forces a send even when the metadata equals the last accepted
    // request.
    if (event.changed() || hasDataChanged(request)) {
      processor.add(request);
    }
  }

  void submitMetadata(SubmitAgentMetadataRequest request) {
    log.trace("Submitting {} agent metadata", request);
    try {
      // block waits for the reply. An error status from retrieve surfaces as a
      // WebClientResponseException and lands in the catch below.
      var response = webClient
          .post()
          .uri(uriBuilder -> uriBuilder.path("/agent/meta").build())
          .accept(MediaType.APPLICATION_JSON)
          .body(BodyInserters.fromValue(request))
          .retrieve()
          .bodyToMono(SubmitAgentMetadataResponse.class)
          .block();
      log.debug("Successfully submitted agent metadata");
      if (response != null && response.getPlatformVersion() != null) {
        log.info("Platform version: {}", response.getPlatformVersion());
        publisher.publishEvent(new PlatformVersionReceivedEvent(response.getPlatformVersion()));
      }
      // Stored only after the POST returned without error, so an unchanged request is not sent
      // again.
      lastRequest = request;
    } catch (Exception ex) {
      handleError(ex);
      lastRequest = null;
    }
  }

  private boolean hasDataChanged(SubmitAgentMetadataRequest request) {
    // Relies on the request's equals, so any attribute difference, such as a new log level or
    // drift value, counts as changed.
    return lastRequest == null || !lastRequest.equals(request);
  }

  private SubmitAgentMetadataRequest createRequest(final UUID agentId) {
    SubmitAgentMetadataRequest request =
        new SubmitAgentMetadataRequest(agentId, agentType, agentLogService.getLogLevel());
    // Without build properties, both build attributes are reported as "unknown".
    request.addAttribute(
        "build.version", buildProperties != null ? buildProperties.getVersion() : "unknown");
    request.addAttribute(
        "build.time", buildProperties != null ? buildProperties.getTime().toString() : "unknown");
    // If no time-sync.diff gauge is registered, the drift attribute is left out.
    Gauge meter = meterRegistry.find("time-sync.diff").gauge();
    if (meter != null) {
      request.addAttribute(
          "time-sync.diff.seconds", String.valueOf(Math.round(meter.value() / 100.0) / 10.0));
    }

    // Cluster, pod and namespace attributes are added only when the Kubernetes API is available.
    // This is a separate check from the environment variable behind agentType.
    if (util.isKubernetesApiPresent()) {
      request.addAttribute("k8s.cluster-name", util.getClusterName());
      request.addAttribute("k8s.pod.name", AgentUtils.getConfigParam("ALTATRO_AGENT_POD_NAME"));
      request.addAttribute("k8s.namespace", AgentUtils.getConfigParam("ALTATRO_AGENT_POD_NAMESPACE"));
    }
    return request;
  }

  private void handleError(Throwable ex) {
    // Rate limiting is logged at debug only. Other failures log a warning, with the full stack
    // trace only when debug logging is enabled.
    if (ex instanceof WebClientResponseException.TooManyRequests) {
      log.debug("Too many registration requests to server, retrying next time.");
    } else if (log.isDebugEnabled()) {
      log.warn("Failed to submit agent metadata", ex);
    } else {
      log.warn("Failed to submit agent metadata: {}", ex.getMessage());
    }
  }

  private String getAgentType() {
    if (isAgentRunningInKubernetes()) {
      return "kubernetes";
    }
    return "other";
  }

  private boolean isAgentRunningInKubernetes() {
    return System.getenv("KUBERNETES_SERVICE_HOST") != null;
  }
}
