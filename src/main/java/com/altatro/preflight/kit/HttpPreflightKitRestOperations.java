/*
 * Connects to preflight extensions over HTTP. It keeps a concurrent set of registered extensions,
 * which the listener callbacks add and remove, keeping only untyped or PREFLIGHT ones. It lists
 * their preflights by fetching each extension's index and then describing every entry. It sends
 * start, status and cancel requests to the endpoint refs carried by a description, and each
 * response body of those three calls goes to the shared error strategy's preflight error handler.
 * Cancel retries on HTTP status and connection errors with a fixed sleep between attempts, while
 * listing turns failures into empty results so one broken extension does not hide the others.
 */
package com.altatro.preflight.kit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.instana.sdk.annotation.Span;
import com.altatro.common.Listeners;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionListener;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.model.GetDefaultHttpPathRef;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.service.ExtensionErrorHandlingStrategy;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;
import com.altatro.preflight.apimodel.CancelRequest;
import com.altatro.preflight.apimodel.DescribePreflightResponse;
import com.altatro.preflight.apimodel.StartRequest;
import com.altatro.preflight.apimodel.StateResponse;
import com.altatro.preflight.apimodel.StatusRequest;
import com.altatro.preflight.apimodel.StatusResponse;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public class HttpPreflightKitRestOperations implements ExtensionListener {

  private static final Logger log = LoggerFactory.getLogger(HttpPreflightKitRestOperations.class);
  /**
   * Backed by a ConcurrentHashMap, so list() can iterate while add/remove change the set without a
   * ConcurrentModificationException; deduplication and removal depend on Extension's
   * equals/hashCode.
   */
  private final Set<Extension> extensionReferences = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final ExtensionResponseValidationService validationService;
  private final ExtensionErrorHandlingStrategy extensionErrorHandlingStrategy;
  private final ExtensionHttpClient extensionHttpClient;
  /**
   * Upper bound on cancel attempts; with zero or less the cancel loop body never runs and control
   * goes straight to the final unrecoverable handler.
   */
  private final int maxStopAttempts;
  private final Duration stopRetryBackoff;
  /**
   * Turns a validated describe response plus its endpoint ref into the description that start,
   * status and cancel later read their endpoints from.
   */
  private final HttpPreflightKitMapper mapper = new HttpPreflightKitMapper();

  public HttpPreflightKitRestOperations(
    ObjectMapper objectMapper,
    ExtensionResponseValidationService validationService,
    ExtensionHttpClient extensionHttpClient,
    int maxStopAttempts,
    Duration stopRetryBackoff
  ) {
    this.validationService = validationService;
    // A single strategy per instance handles every error path here, from preflight payload errors
    // to recoverable listing failures.
    this.extensionErrorHandlingStrategy = new ExtensionErrorHandlingStrategy(HttpPreflightKitRestOperations.class, objectMapper);
    this.extensionHttpClient = extensionHttpClient;
    this.maxStopAttempts = maxStopAttempts;
    this.stopRetryBackoff = stopRetryBackoff;
  }

  /**
   * Start, status and cancel all pass their response body through here so extension-reported
   * errors are handled one way; anything it throws lands in the caller's catch.
   */
  private void onPayload(StateResponse response) {
    this.extensionErrorHandlingStrategy.handlePreflightError(response);
  }

  @Span(value = "preflightKit.start", type = Span.Type.INTERMEDIATE)
  public void start(HttpPreflightKitDescription info, UUID preflightActionExecutionId, JsonNode experimentExecution) {
    // The interrupt flag is left set, so callers after this return still see the interrupt.
    if (Thread.currentThread().isInterrupted()) {
      log.trace("Thread was interrupted, returning null, no start will be performed.");
      return;
    }

    log.debug("Starting {} {}", info.getId(), info.getStart());

    try {
      var requestBody = new StartRequest(preflightActionExecutionId, experimentExecution);
      ResponseEntity<StateResponse> response = this.extensionHttpClient.exchange(info.getStart(), requestBody, StateResponse.class);
      StateResponse body = response.getBody();
      onPayload(body);
      log.debug("Started {} {}", info.getId(), info.getStart());
    } catch (Exception e) {
      // Catches failures from the exchange and from onPayload alike, so a payload error is also
      // reported under "Start Failure".
      this.extensionErrorHandlingStrategy.onUnrecoverableException(e, "Start Failure", info.getStart());
    }
  }


  @Span(value = "preflightKit.status", type = Span.Type.INTERMEDIATE)
  public StatusResponse status(HttpPreflightKitDescription info, UUID preflightActionExecutionId) {
    log.debug("Checking {} status {}", info.getId(), info.getStatus());

    try {
      var requestBody = new StatusRequest(preflightActionExecutionId);
      ResponseEntity<StatusResponse> response = this.extensionHttpClient.exchange(info.getStatus(), requestBody, StatusResponse.class);
      StatusResponse body = response.getBody();
      onPayload(body);
      log.debug("Checked {} status {}", info.getId(), info.getStatus());
      return body;
    } catch (Exception e) {
      // Uses the status endpoint as the failing ref, matching the one the request was sent to.
      this.extensionErrorHandlingStrategy.onUnrecoverableException(e, "Status Check Failure", info.getStatus());
      // Hint: this will only happen when onUnrecoverableException do not throw an exception.
      return new StatusResponse(null, e.getMessage(), false);
    }
  }

  @Span(value = "preflightKit.stop", type = Span.Type.INTERMEDIATE)
  public void cancel(HttpPreflightKitDescription info, Listeners listeners, UUID preflightActionExecutionId, boolean canceled) {
    log.debug("Canceling {} {}", info.getId(), info.getCancel());
    // Post-increment makes maxStopAttempts the exact count: with 3, the checks run 0<3, 1<3, 2<3
    // and then 3<3 fails, so attempt reads 1, 2, 3 in the retry log.
    int attempt = 0;
    Exception lastException = null;
    while (!Thread.currentThread().isInterrupted() && attempt++ < this.maxStopAttempts) {
      try {
        CancelRequest requestBody = new CancelRequest(preflightActionExecutionId, canceled);
        ResponseEntity<StateResponse> response = this.extensionHttpClient.exchange(info.getCancel(), requestBody, StateResponse.class);
        StateResponse body = response.getBody();
        onPayload(body);
        log.debug("Canceled {} {}", info.getId(), info.getCancel());
        return;
      } catch (HttpStatusCodeException | ResourceAccessException e) {
        // Kept so the final handler after the loop reports the most recent transport or status
        // failure.
        lastException = e;
        log.info("Failed to cancel {} at {} - {}. Retrying {}/{}.", info.getId(), info.getCancel(), e.getMessage(), attempt, this.maxStopAttempts);
        try {
          Thread.sleep(this.stopRetryBackoff.toMillis());
        } catch (InterruptedException ex) {
          // Restores the interrupt flag so the loop condition stops further attempts and control
          // reaches the final handler.
          Thread.currentThread().interrupt();
        }
      } catch (Exception e) {
        // Other exceptions skip the backoff; if the handler returns instead of throwing, the loop
        // goes straight on to the next attempt.
        this.extensionErrorHandlingStrategy.onUnrecoverableException(e, "Cancel Error", info.getCancel());
      }
    }
    // Reached after every attempt failed with a retryable error or after an interrupt ended the
    // loop early.
    this.extensionErrorHandlingStrategy.onUnrecoverableException(lastException, "Cancel Error", info.getCancel());
  }

  @Span(value = "preflightKit.list", type = Span.Type.INTERMEDIATE)
  public SetMultimap<String, HttpPreflightKitDescription> list() {
    // Keyed by preflight id, so the same id offered by two extensions keeps both descriptions as
    // separate values; 5 is only the expected values-per-key sizing.
    SetMultimap<String, HttpPreflightKitDescription> result = MultimapBuilder.hashKeys().hashSetValues(5).build();
    for (Extension extensionReference : this.extensionReferences) {
      for (Map.Entry<String, HttpPreflightKitDescription> entry : this.list(extensionReference).entrySet()) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  /**
   * Fetches one extension's index, validates it, describes each listed path and maps id to
   * description; every failure yields an empty map rather than an exception.
   */
  private Map<String, HttpPreflightKitDescription> list(Extension extension) {
    final HttpEndpointRef indexRef = extension.httpEndpointRef();
    try {
      log.trace("Listing preflight for {}", indexRef);
      ResponseEntity<IndexResponse> response = this.extensionHttpClient.exchange(indexRef, IndexResponse.class);
      IndexResponse body = response.getBody();
      if (body == null) {
        log.warn("Listing preflight for {} returned no body", indexRef);
        return Map.of();
      }

      Set<ConstraintViolation<IndexResponse>> constraintViolations = this.validationService.validate(body);
      if (!constraintViolations.isEmpty()) {
        this.extensionErrorHandlingStrategy.logInvalidExtensionResponse(indexRef, constraintViolations);
        return Map.of();
      }

      // Describe failures return null and are filtered out; toMap throws IllegalStateException on
      // a duplicate id within one extension, which the catch below turns into an empty map for the
      // whole extension.
      Map<String, HttpPreflightKitDescription> preflights = body.preflights().stream()
        .map(ref -> describePreflight(indexRef.resolve(ref.getMethod(), ref.getPath())))
        .filter(Objects::nonNull)
        .collect(Collectors.toMap(HttpPreflightKitDescription::getId, description -> description));
      log.trace("Listing preflights for {} returned {} preflights.", indexRef, preflights.size());
      return preflights;
    } catch (Exception e) {
      // Untyped extensions are treated as optional, so their listing failures are logged only at
      // debug instead of going through the strategy.
      if (extension.type() == null) {
        log.debug("Listing preflights for optional reference {} failed: {}", indexRef, e.getMessage());
      } else {
        this.extensionErrorHandlingStrategy.logRecoverableException(e, "index", indexRef);
      }
      return Map.of();
    }
  }

  @Span(value = "preflightKit.describePreflight", type = Span.Type.INTERMEDIATE)
  private HttpPreflightKitDescription describePreflight(HttpEndpointRef describeRef) {
    log.trace("Describing preflight for {}", describeRef);
    try {
      ResponseEntity<DescribePreflightResponse> response = this.extensionHttpClient.exchange(describeRef, DescribePreflightResponse.class);
      DescribePreflightResponse description = response.getBody();
      if (description == null) {
        log.warn("Describing preflight for {} returned empty body", describeRef);
        return null;
      }

      Set<ConstraintViolation<DescribePreflightResponse>> constraintViolations = this.validationService.validate(description);
      if (!constraintViolations.isEmpty()) {
        this.extensionErrorHandlingStrategy.logInvalidExtensionResponse(describeRef, constraintViolations);
        return null;
      }

      HttpPreflightKitDescription preflightDescription = this.mapper.mapDescription(describeRef, description);
      log.trace("Describing preflight for {} returned {}", describeRef, preflightDescription);
      return preflightDescription;
    } catch (Exception e) {
      this.extensionErrorHandlingStrategy.logRecoverableException(e, "description", describeRef);
      return null;
    }
  }

  @Override
  public void add(Extension extension) {
    // Extensions of other types are ignored, so list() never queries them.
    if (this.isRelevant(extension)) {
      this.extensionReferences.add(extension);
    }
  }

  private boolean isRelevant(Extension extension) {
    // A null type counts as relevant; the check uses equals on the type, not identity.
    return extension.type() == null || extension.type().equals(ExtensionType.PREFLIGHT);
  }

  @Override
  public void remove(Extension extension) {
    // Uses the same relevance test as add so only extensions that could have been added are
    // removed.
    if (this.isRelevant(extension)) {
      this.extensionReferences.remove(extension);
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public record IndexResponse(@Valid List<@NotNull GetDefaultHttpPathRef> preflights) {

    @JsonCreator
    public IndexResponse(
      List<GetDefaultHttpPathRef> preflights
    ) {
      // A missing or null preflights field becomes an empty list, so the stream in list(Extension)
      // never sees null.
      this.preflights = preflights == null ? List.of() : preflights;
    }

    @Override
    @Valid
    public List<@NotNull GetDefaultHttpPathRef> preflights() {
      return preflights;
    }
  }
}
