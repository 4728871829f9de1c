/*
 * Connects the agent to HTTP action extensions. It keeps a live set of action extensions and
 * discovers their actions through index and describe calls. It then drives each action through
 * prepare, start, status, stop and metric-query requests. Each of these calls sends a request to
 * the endpoint named in the action description and derives a clock offset from the response Date
 * header. It then hands the response's messages, artifacts, metrics and logs to the caller's
 * listeners through onPayload. Failures go to one shared error-handling strategy, so most methods
 * return null, a placeholder or an empty result instead of throwing, while add and remove fill the
 * extension set that list and prepare read.
 */
package com.altatro.actions.kit;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.instana.sdk.annotation.Span;
import com.altatro.actions.TargetAttributes;
import com.altatro.actions.aws.AwsAccountProvider;
import com.altatro.actions.kit.apimodel.DescribeAttackResponse;
import com.altatro.actions.kit.apimodel.PrepareRequest;
import com.altatro.actions.kit.apimodel.PrepareRequestExecutionContext;
import com.altatro.actions.kit.apimodel.QueryMetricsRequest;
import com.altatro.actions.kit.apimodel.StartRequest;
import com.altatro.actions.kit.apimodel.StateResponse;
import com.altatro.actions.kit.apimodel.StatusRequest;
import com.altatro.actions.kit.apimodel.StatusResponse;
import com.altatro.actions.kit.apimodel.StopRequest;
import com.altatro.actions.kit.apimodel.Target;
import com.altatro.actions.registry.ActionMetadata;
import com.altatro.actions.utils.RSocketKeepAliveHack;
import com.altatro.common.ArtifactListener;
import com.altatro.common.Listeners;
import com.altatro.common.LogListener;
import com.altatro.common.MetricListener;
import com.altatro.common.SyncedTime;
import com.altatro.connector.actions.InputStreamResourceOfUnknownSize;
import com.altatro.extensions.common.exception.ExtensionException;
import com.altatro.extensions.common.model.Artifact;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionListener;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.model.GetDefaultHttpPathRef;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.model.Message;
import com.altatro.extensions.common.model.MessageAndArtifactsAndMetricsResponse;
import com.altatro.extensions.common.model.MessageLevel;
import com.altatro.extensions.common.model.Metric;
import com.altatro.extensions.common.service.ExtensionErrorHandlingStrategy;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;
import com.altatro.shared.connector.api.actions.Parameter;
import com.altatro.shared.connector.api.execution.ExecutionContext;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

public class HttpActionKitRestOperations implements ExtensionListener {
  /**
   * Prometheus convention for the label that carries a series' metric name; onMetrics always
   * writes the resolved name under this key.
   */
  public static final String PROMETHEUS_METRIC_FAMILY_LABEL_KEY = "__name__";
  private static final Logger log = LoggerFactory.getLogger(HttpActionKitRestOperations.class);

  /**
   * Backed by a ConcurrentHashMap, so add and remove can run while list or prepare iterate it;
   * iteration is weakly consistent and never throws ConcurrentModificationException.
   */
  private final Set<Extension> extensionReferences =
      Collections.newSetFromMap(new ConcurrentHashMap<>());

  private final ExtensionResponseValidationService validationService;
  private final ExtensionErrorHandlingStrategy extensionErrorHandlingStrategy;
  private final ExtensionHttpClient extensionHttpClient;
  private final HttpActionKitFileForwarder fileForwarder;
  private final AwsAccountProvider awsAccountProvider;
  private final HttpActionKitRestrictedEndpoints restrictedEndpoints;
  private final HttpActionKitMapper mapper = new HttpActionKitMapper();
  private final SyncedTime syncedTime;
  /**
   * Upper bound on stop requests per stop call; only HTTP status and resource-access failures are
   * retried.
   */
  private final int maxStopAttempts;
  /**
   * Pause after each retriable stop failure, including the last one.
   */
  private final Duration stopRetryBackoff;

  public HttpActionKitRestOperations(
      ObjectMapper objectMapper,
      ExtensionResponseValidationService validationService,
      ExtensionHttpClient extensionHttpClient,
      HttpActionKitFileForwarder fileForwarder,
      AwsAccountProvider awsAccountProvider,
      SyncedTime syncedTime,
      HttpActionKitRestrictedEndpoints restrictedEndpoints,
      int maxStopAttempts,
      Duration stopRetryBackoff) {
    this.syncedTime = syncedTime;
    this.validationService = validationService;
    // Built here from the given object mapper instead of injected, so every method of this
    // instance reports through one strategy.
    this.extensionErrorHandlingStrategy =
        new ExtensionErrorHandlingStrategy(HttpActionKitRestOperations.class, objectMapper);
    this.extensionHttpClient = extensionHttpClient;
    this.fileForwarder = fileForwarder;
    this.awsAccountProvider = awsAccountProvider;
    this.restrictedEndpoints = restrictedEndpoints;

    this.maxStopAttempts = maxStopAttempts;
    this.stopRetryBackoff = stopRetryBackoff;
  }

  /**
   * Called whenever a payload (Messages, Artifacts, Metrics) comes in.
   *
   * @param actionId id of the action that sent the payload
   * @param endpointRef http endpoint
   * @param listeners listener to forward payload to
   * @param messageResponse MessageAndArtifactsAndMetricsResponse with messages, artifacts, and
   *     metrics from response. Can be null.
   * @param serverOffset the time offset between local time and when the message was sent according
   *     to the extension
   */
  private void onPayload(
      String actionId,
      HttpEndpointRef endpointRef,
      Listeners listeners,
      MessageAndArtifactsAndMetricsResponse messageResponse,
      Duration serverOffset) {
    // Overload with no metric query id, used by prepare, start, status and stop.
    this.onPayload(actionId, endpointRef, listeners, messageResponse, serverOffset, null);
  }

  /**
   * Called whenever a payload (Messages, Artifacts, Metrics) comes in.
   *
   * @param actionId id of the action that sent the payload
   * @param endpointRef http endpoint
   * @param listeners listener to forward payload to
   * @param messageResponse MessageAndArtifactsAndMetricsResponse with messages, artifacts, and
   *     metrics from response. Can be null.
   * @param serverOffset the time offset between local time and when the message was sent according
   *     to the extension
   * @param metricQueryId add label 'altatro_metric_query_id' to metrics. Can be null.
   */
  private void onPayload(
      String actionId,
      HttpEndpointRef endpointRef,
      Listeners listeners,
      MessageAndArtifactsAndMetricsResponse messageResponse,
      Duration serverOffset,
      @Nullable String metricQueryId) {
    // The same Listeners object serves as artifact, metric and log listener below; handleError
    // runs last, so artifacts, metrics and logs from a failing response are still delivered before
    // its error is acted on.
    extensionErrorHandlingStrategy.onMessages(messageResponse);

    onArtifacts(actionId, endpointRef, listeners, messageResponse);
    onMetrics(actionId, endpointRef, listeners, messageResponse, serverOffset, metricQueryId);
    onLogs(listeners, messageResponse, serverOffset);
    extensionErrorHandlingStrategy.handleError(messageResponse);
  }

  private void onArtifacts(
      String actionId,
      HttpEndpointRef endpointRef,
      ArtifactListener artifactListener,
      MessageAndArtifactsAndMetricsResponse messageResponse) {
    // A null response or a null or empty artifact list sends nothing to the listener.
    if (messageResponse != null) {
      List<Artifact> artifacts = messageResponse.getArtifacts();
      if (artifacts != null && !artifacts.isEmpty()) {
        log.debug("Received artifacts from {} {}: {}", actionId, endpointRef, artifacts.size());
        // Each artifact's data is Base64 decoded into an in-memory stream keyed by label; invalid
        // Base64 or two artifacts with the same label throw, and the exception leaves onPayload
        // for the calling method's catch block.
        artifactListener.notify(
            artifacts.stream()
                .collect(
                    Collectors.toMap(
                        Artifact::getLabel,
                        artifact ->
                            new ByteArrayInputStream(Base64.getDecoder().decode(artifact.getData()))
                    )));
      }
    }
  }

  private void onMetrics(
      String actionId,
      HttpEndpointRef endpointRef,
      MetricListener metricListener,
      MessageAndArtifactsAndMetricsResponse messageResponse,
      Duration serverOffset,
      @Nullable String metricQueryId) {
    if (messageResponse == null) {
      return;
    }
    List<Metric> metrics = messageResponse.getMetrics();
    if (metrics == null || metrics.isEmpty()) {
      return;
    }
    for (Metric metric : metrics) {
      // Name resolution order is the __name__ label, then the metric's own name, then
      // "unnamed_metric": for labels {__name__: "", job: "a"} and name "cpu" the result is "cpu",
      // and with neither present it is "unnamed_metric". The label map is dereferenced here, so it
      // must not be null.
      String name = metric.getMetric().get(PROMETHEUS_METRIC_FAMILY_LABEL_KEY);
      if (StringUtils.isBlank(name) && metric.getName() != null) {
        name = metric.getName();
      }

      if (StringUtils.isBlank(name)) {
        name = "unnamed_metric";
      }

      // Copies the labels so the response's own map stays unchanged, then overwrites __name__ with
      // the resolved name so every series carries it.
      Map<String, String> labels = new HashMap<>(metric.getMetric());
      labels.put(PROMETHEUS_METRIC_FAMILY_LABEL_KEY, name);
      if (StringUtils.isNotBlank(metricQueryId)) {
        labels.put("altatro_metric_query_id", metricQueryId);
      }

      Instant timestamp = metric.getTimestamp();
      // Only timestamps stamped by the extension are shifted onto the local clock. With a server
      // Date of 12:00:00 and local time 12:00:03 the offset is +3s, so an extension timestamp of
      // 11:59:59 becomes 12:00:02.
      if("extension".equalsIgnoreCase(metric.getTimestampSource())) {
        timestamp = timestamp.plus(serverOffset);
      }

      // Each metric becomes one sample whose value map holds a single entry keyed by the resolved
      // name.
      metricListener.accept(
          new com.altatro.common.Metric(
              timestamp,
              labels,
              Map.of(name, metric.getValue())));
    }
    log.debug("Received metrics from {} {}: {}", actionId, endpointRef, metrics.size());
  }

  private void onLogs(
      LogListener logListener,
      MessageAndArtifactsAndMetricsResponse messageResponse,
      Duration serverOffset) {
    if (messageResponse == null || messageResponse.getMessages() == null) {
      return;
    }

    for (Message message : messageResponse.getMessages()) {
      // Messages flagged for the agent log are skipped here and never reach the log listener.
      if (message.shouldAddToAgentLog()) {
        continue;
      }

      // A message without a level is reported as INFO.
      String level = "INFO";
      MessageLevel messageLevel = message.getLevel();
      if (messageLevel != null) {
        level = messageLevel.toString();
      }

      Map<String, String> fields = message.getFields();
      // An empty field map is normalised to null, so the listener sees either null or a non-empty
      // map.
      if (fields != null && fields.isEmpty()) {
        fields = null;
      }

      Instant timestamp = message.getTimestamp();
      // A missing timestamp is replaced by the synced local time, which needs no offset; a present
      // one is shifted only when its source is the extension.
      if (timestamp == null) {
        timestamp = syncedTime.now();
      } else if("extension".equalsIgnoreCase(message.getTimestampSource())) {
        timestamp = timestamp.plus(serverOffset);
      }

      logListener.message(
          message.getType(),
          timestamp,
          level,
          message.getMessage(),
          fields);
    }
  }

  @Span(value = "actionKit.prepare", type = Span.Type.INTERMEDIATE)
  public JsonNode prepare(
      HttpActionKitDescription info,
      Listeners listeners,
      String targetName,
      TargetAttributes targetAttributes,
      JsonNode config,
      UUID targetExecutionId,
      ExecutionContext executionContext) {
    log.debug("Preparing {} {}", info.getId(), info.getPrepare());
    try {
      Target target = null;
      // The target is mapped only when the action's metadata requires one; otherwise the request
      // carries a null target.
      if (info.getMetadata().isTargetRequired()) {
        target = mapper.mapTarget(targetName, targetAttributes);
      }
      // The restricted endpoints are derived from the HTTP endpoints of all extensions registered
      // at this moment. They are sent together with the AWS account id, this process's pid and the
      // experiment and execution identifiers.
      var context =
          new PrepareRequestExecutionContext(
              awsAccountProvider.getAwsAccountId(),
              restrictedEndpoints.getRestrictedEndpoints(
                  extensionReferences.stream()
                      .map(Extension::httpEndpointRef)
                      .collect(Collectors.toSet())),
              ProcessHandle.current().pid(),
              executionContext.getExperimentKey(),
              executionContext.getExperimentUri(),
              executionContext.getExecutionId(),
              executionContext.getExecutionUri());
      PrepareRequest requestBody =
          new PrepareRequest(targetExecutionId, target, config, context);
      ResponseEntity<StateResponse> response;
      // With file parameters the request goes out as multipart form data: the JSON body in a part
      // named "request" plus one part per file parameter.
      if (info.getMetadata().hasFileParameter()) {
        MultiValueMap<String, Object> multipartRequest = new LinkedMultiValueMap<>();
        multipartRequest.add("request", requestBody);
        for (Parameter parameter : info.getMetadata().getFileParameter()) {
          // A file parameter absent from the config or set to JSON null gets no part; a present
          // value is read as text and used as a platform file id.
          if (config.hasNonNull(parameter.getName())) {
            String fileId = config.get(parameter.getName()).asText();
            // Blocks the calling thread until the download finishes; a null result raises an
            // ExtensionException, which the outer catch turns into a null return.
            Resource resource = fileForwarder.downloadFileFromPlatform(fileId).block();
            if (resource == null) {
              throw new ExtensionException("File with id %s not found".formatted(fileId));
            }
            HttpHeaders fileHeader = new HttpHeaders();
            fileHeader.setContentDisposition(
                ContentDisposition.builder("form-data")
                    .name(parameter.getName())
                    .filename(resource.getFilename())
                    .build());
            fileHeader.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // The stream is wrapped in a resource of unknown size, so the file is sent without a
            // known content length.
            HttpEntity<InputStreamResourceOfUnknownSize> file =
                new HttpEntity<>(
                    new InputStreamResourceOfUnknownSize(resource.getInputStream()), fileHeader);
            multipartRequest.add(parameter.getName(), file);
          }
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        response =
            extensionHttpClient.exchange(
                info.getPrepare(), multipartRequest, StateResponse.class, headers);
      } else {
        response = extensionHttpClient.exchange(info.getPrepare(), requestBody, StateResponse.class);
      }

      // The offset is computed from this response's own headers before its payload is processed,
      // so each payload is shifted by the offset of the response that carried it.
      Duration serverOffset = computeServerOffset(response.getHeaders());
      StateResponse body = response.getBody();
      onPayload(info.getId(), info.getPrepare(), listeners, body, serverOffset);
      log.debug("Prepared {} {}", info.getId(), info.getPrepare());
      // A response without a body still counts as success but yields null state, the same value a
      // failure returns.
      return body != null ? body.getState() : null;
    } catch (Exception e) {
      // Every exception, including ones raised while handling the payload, goes to the strategy;
      // if that call returns, prepare returns null.
      extensionErrorHandlingStrategy.onUnrecoverableException(
          e, "Preparation Failure", info.getPrepare());
      return null;
    }
  }

  /**
   * Returns local synced time minus the server's Date header, so adding it to a server timestamp
   * converts that timestamp to local time. The Date header has one-second precision, and a missing
   * header makes getDate return -1 and the offset zero.
   */
  private Duration computeServerOffset(HttpHeaders headers) {
    Instant now = syncedTime.now();

    long unixTs = headers.getDate();
    if (unixTs == -1) {
      return Duration.ZERO;
    }

    Instant serverTime = Instant.ofEpochMilli(unixTs);
    return Duration.between(serverTime, now);
  }

  @Span(value = "actionKit.start", type = Span.Type.INTERMEDIATE)
  public JsonNode start(
      HttpActionKitDescription info, Listeners listeners, UUID executionId, JsonNode state) {
    // An interrupted thread skips start; the interrupt flag is left set, so later calls on this
    // thread still see the interrupt.
    if (Thread.currentThread().isInterrupted()) {
      log.trace("Thread was interrupted, returning null, no start will be performed.");
      return null;
    }
    log.debug("Starting {} {}", info.getId(), info.getStart());
    try {

      // Start-specific flags are applied before the request is sent, so their effect is already in
      // place while the extension handles start.
      checkAdditionalFlags(info.getMetadata().getAdditionalFlags(), "start");

      var requestBody = new StartRequest(executionId, state);
      var response =
          extensionHttpClient.exchange(info.getStart(), requestBody, StateResponse.class);

      Duration serverOffset = computeServerOffset(response.getHeaders());
      StateResponse body = response.getBody();
      onPayload(info.getId(), info.getStart(), listeners, body, serverOffset);
      log.debug("Started {} {}", info.getId(), info.getStart());

      return body != null ? body.getState() : null;
    } catch (Exception e) {

      extensionErrorHandlingStrategy.onUnrecoverableException(
          e, "Start Failure", info.getStart());
      return null;
    }
  }

  @Span(value = "actionKit.status", type = Span.Type.INTERMEDIATE)
  public StatusResponse status(
      HttpActionKitDescription info, Listeners listeners, UUID executionId, JsonNode state) {
    log.debug("Checking {} status {}", info.getId(), info.getStatus());
    try {
      var requestBody = new StatusRequest(executionId, state);
      var response =
          extensionHttpClient.exchange(info.getStatus(), requestBody, StatusResponse.class);

      Duration serverOffset = computeServerOffset(response.getHeaders());
      StatusResponse body = response.getBody();
      onPayload(info.getId(), info.getStatus(), listeners, body, serverOffset);

      log.debug("Checked {} status {}", info.getId(), info.getStatus());

      return body;
    } catch (Exception e) {

      extensionErrorHandlingStrategy.onUnrecoverableException(
          e, "Status Check Failure", info.getStatus());
      // The success path returns the body as is and may return null, but a failure yields a
      // placeholder whose fields are null and whose last constructor argument is false.
      return new StatusResponse(null, null, null, null, null, false);
    }
  }

  @Span(value = "actionKit.stop", type = Span.Type.INTERMEDIATE)
  public void stop(
      HttpActionKitDescription info,
      Listeners listeners,
      UUID executionId,
      JsonNode state,
      boolean canceled) {
    log.debug("Stopping {} {}", info.getId(), info.getStop());
    int attempts = 0;
    Exception lastException = null;
    // The post-increment compares the count before this try: with maxStopAttempts 3 at most three
    // requests go out, logged as 1/3, 2/3 and 3/3, and zero or a negative value sends none. An
    // interrupted thread also ends the loop before the next try.
    while (!Thread.currentThread().isInterrupted() && attempts++ < maxStopAttempts) {
      try {
        var requestBody = new StopRequest(executionId, state, canceled);
        var response =
            extensionHttpClient.exchange(
                info.getStop(), requestBody, MessageAndArtifactsAndMetricsResponse.class);

        Duration serverOffset = computeServerOffset(response.getHeaders());
        MessageAndArtifactsAndMetricsResponse body = response.getBody();
        onPayload(info.getId(), info.getStop(), listeners, body, serverOffset);

        log.debug("Stopped {} {}", info.getId(), info.getStop());
        // Success returns at once, so the final error report after the loop is skipped; the
        // finally block still runs first.
        return;
      } catch (HttpStatusCodeException | ResourceAccessException e) {
        lastException = e;
        log.info(
            "Failed to stop {} at {} - {}. Retrying {}/{}.",
            info.getId(),
            info.getStop(),
            e.getMessage(),
            attempts,
            maxStopAttempts);
        try {
          Thread.sleep(stopRetryBackoff.toMillis());
        } catch (InterruptedException interruptedException) {
          // Restores the interrupt flag cleared by sleep, so the loop condition sees it and stops
          // retrying.
          Thread.currentThread().interrupt();
        }
      } catch (Exception e) {

        // Any other exception goes straight to the strategy; if that call returns, the loop moves
        // on to its next attempt.
        extensionErrorHandlingStrategy.onUnrecoverableException(e, "Stop Error", info.getStop());
      } finally {

        // Runs after every attempt, successful or not, so the stop-specific flags are applied even
        // when the request fails.
        checkAdditionalFlags(info.getMetadata().getAdditionalFlags(), "stop");
      }
    }

    // Reached only when no attempt succeeded, because retries ran out or the thread was
    // interrupted; it reports the last retriable failure recorded.
    extensionErrorHandlingStrategy.onUnrecoverableException(lastException, "Stop Error", info.getStop());
  }

  @Span(value = "actionKit.queryMetrics", type = Span.Type.INTERMEDIATE)
  public void queryMetrics(
      HttpActionKitDescription info,
      Listeners listeners,
      UUID executionId,
      String targetName,
      TargetAttributes targetAttributes,
      JsonNode config,
      @Nullable String metricQueryId) {
    log.debug("Querying metrics {} {}: {}", info.getId(), info.getQueryMetrics(), config);
    try {
      Target target = null;
      if (info.getMetadata().isTargetRequired()) {
        target = mapper.mapTarget(targetName, targetAttributes);
      }
      // The query time comes from Instant.now(), not from the synced clock used elsewhere in this
      // class.
      var requestBody = new QueryMetricsRequest(executionId, Instant.now(), config, target);
      var response =
          extensionHttpClient.exchange(
              info.getQueryMetrics(), requestBody, MessageAndArtifactsAndMetricsResponse.class);

      Duration serverOffset = computeServerOffset(response.getHeaders());
      MessageAndArtifactsAndMetricsResponse body = response.getBody();
      // The metric query id is passed on so that each metric in this response carries it as an
      // extra label, unless the id is blank.
      onPayload(info.getId(), info.getQueryMetrics(), listeners, body, serverOffset, metricQueryId);

      log.debug("Queried metrics {} {}", info.getId(), info.getQueryMetrics());
    } catch (Exception e) {
      // Unlike the other lifecycle methods, this call passes false as an extra argument to the
      // strategy.
      extensionErrorHandlingStrategy.onUnrecoverableException(
          e,
          "Failed to gather metrics with parameters '%s' from target '%s'"
              .formatted(config, targetName),
          info.getQueryMetrics(),
          false);
    }
  }

  @Span(value = "actionKit.list", type = Span.Type.INTERMEDIATE)
  public SetMultimap<String, HttpActionKitDescription> list() {
    // Values are sets, so one id offered by several extensions keeps a distinct description per
    // extension while equal descriptions collapse; 5 is only the expected number of values per
    // key.
    SetMultimap<String, HttpActionKitDescription> result =
        MultimapBuilder.hashKeys().hashSetValues(5).build();
    // Each extension is queried in turn, and a failing extension contributes an empty map without
    // stopping the others.
    for (var extensionReference : extensionReferences) {
      for (var entry : list(extensionReference).entrySet()) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  private Map<String, HttpActionKitDescription> list(Extension extension) {
    HttpEndpointRef indexRef = extension.httpEndpointRef();
    try {
      log.trace("Listing actions for {}", indexRef);
      var response = extensionHttpClient.exchange(indexRef, IndexResponse.class);
      IndexResponse body = response.getBody();
      // A missing body or any validation violation yields an empty map instead of a partial list.
      if (body == null) {
        log.warn("Listing actions for {} returned no body", indexRef);
        return Map.of();
      }

      Set<ConstraintViolation<IndexResponse>> constraintViolations =
          this.validationService.validate(body);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(indexRef, constraintViolations);
        return Map.of();
      }

      // Each index entry is resolved against the index endpoint into a describe endpoint and
      // described one by one, and actions whose description fails are dropped. Two actions with
      // the same id make toMap throw, and the catch below then returns an empty map for the whole
      // extension.
      var actions =
          body.actions().stream()
              .map(a -> describeAttack(indexRef.resolve(a.getMethod(), a.getPath())))
              .filter(Objects::nonNull)
              .collect(Collectors.toMap(HttpActionKitDescription::getId, a -> a));
      log.trace("Listing actions for {} returned {} actions.", indexRef, actions.size());
      return actions;
    } catch (Exception e) {
      // Extensions without a type are treated as optional, so their failures are logged only at
      // debug level.
      if (extension.type() == null) {
        log.debug("Listing actions for optional reference {} failed: {}", indexRef, e.getMessage());
      } else {
        extensionErrorHandlingStrategy.logRecoverableException(e, "index", indexRef);
      }
      return Map.of();
    }
  }

  @Span(value = "actionKit.describeAttack", type = Span.Type.INTERMEDIATE)
  private @Nullable HttpActionKitDescription describeAttack(HttpEndpointRef describeRef) {
    log.trace("Describing action for {}", describeRef);
    try {
      var response = extensionHttpClient.exchange(describeRef, DescribeAttackResponse.class);
      DescribeAttackResponse description = response.getBody();
      if (description == null) {
        log.warn("Describing action for {} returned empty body", describeRef);
        return null;
      }

      Set<ConstraintViolation<DescribeAttackResponse>> constraintViolations =
          this.validationService.validate(description);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(
            describeRef, constraintViolations);
        return null;
      }

      // Builds the description used by the lifecycle calls from the validated response and the
      // endpoint it was fetched from.
      HttpActionKitDescription actionDescription = mapper.mapDescription(describeRef, description);
      log.trace("Describing action for {} returned {}", describeRef, actionDescription);
      return actionDescription;
    } catch (Exception e) {
      extensionErrorHandlingStrategy.logRecoverableException(e, "description", describeRef);
      return null;
    }
  }

  @Override
  public void add(Extension extension) {
    // Only extensions with no type or the ACTION type are kept, and set semantics ignore a second
    // add of an equal extension.
    if (isRelevant(extension)) {
      extensionReferences.add(extension);
    }
  }

  private boolean isRelevant(Extension extension) {
    // A null type counts as relevant, and list treats the same null type as the mark of an
    // optional extension.
    return extension.type() == null || extension.type().equals(ExtensionType.ACTION);
  }

  @Override
  public void remove(Extension extension) {
    // Uses the same relevance check as add, so removing an extension of another type does nothing.
    if (isRelevant(extension)) {
      extensionReferences.remove(extension);
    }
  }

  private void checkAdditionalFlags(
      Set<ActionMetadata.ActionAdditionalFlag> additionalFlags, String method) {
    // Null or empty flags skip the switch entirely.
    if (additionalFlags == null || additionalFlags.isEmpty()) {
      return;
    }

    try {
      // Only "start" and "stop" are handled, and any other method string matches no case. With
      // DISABLE_HEARTBEAT, start calls disableKeepAliveTimeout and stop calls
      // enableKeepAliveTimeout, so the two calls bracket the action's run.
      switch (method) {
        case "start" -> {
          if (additionalFlags.contains(ActionMetadata.ActionAdditionalFlag.DISABLE_HEARTBEAT)) {
            RSocketKeepAliveHack.disableKeepAliveTimeout();
          }
        }
        case "stop" -> {
          if (additionalFlags.contains(ActionMetadata.ActionAdditionalFlag.DISABLE_HEARTBEAT)) {
            RSocketKeepAliveHack.enableKeepAliveTimeout();
          }
        }
      }
    } catch (Exception e) {
      // Flag errors are logged and swallowed, so they never abort start or turn into a stop
      // failure.
      log.error("Error while checking additional flags", e);
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public record IndexResponse(@Valid List<@NotNull GetDefaultHttpPathRef> actions) {
    @JsonCreator
    public IndexResponse(@JsonAlias("attacks") List<GetDefaultHttpPathRef> actions) {
      // Accepts the list under "actions" or the alias "attacks"; a missing or null list becomes
      // empty, so list sees zero actions rather than null.
      this.actions = actions == null ? List.of() : actions;
    }
  }
}
