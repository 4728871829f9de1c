/*
 * Tracks extensions received through ExtensionListener add and remove, keeping only those of type
 * EVENT or with no type. list calls each tracked extension's index endpoint and validates the
 * returned IndexResponse. It then resolves every listener's method and path against that endpoint
 * and lowercases its event names. A failure for one extension yields an empty set for it alone.
 * triggerListener posts raw event JSON to a resolved endpoint and logs failures instead of
 * throwing.
 */
package com.altatro.eventkit.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.RawValue;
import com.altatro.eventkit.domain.model.EventKitListener;
import com.altatro.eventkit.domain.model.ResolvedEventKitListener;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionListener;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.service.ExtensionErrorHandlingStrategy;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists and triggers the event kit listeners of registered extensions.
 */
public class HttpEventKitRestOperations implements ExtensionListener {
  private static final Logger log = LoggerFactory.getLogger(HttpEventKitRestOperations.class);

  /**
   * Backed by a ConcurrentHashMap, so iterating in list does not throw while add or remove change
   * the set.
   */
  private final Set<Extension> extensionReferences = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final ExtensionResponseValidationService validationService;
  private final ExtensionErrorHandlingStrategy extensionErrorHandlingStrategy;
  private final ExtensionHttpClient extensionHttpClient;

  public HttpEventKitRestOperations(
      ObjectMapper objectMapper,
      ExtensionResponseValidationService validationService,
      ExtensionHttpClient extensionHttpClient) {
    this.validationService = validationService;
    this.extensionErrorHandlingStrategy = new ExtensionErrorHandlingStrategy(HttpEventKitRestOperations.class, objectMapper);
    this.extensionHttpClient = extensionHttpClient;
  }

  @Override
  public void add(Extension extension) {
    if (isRelevant(extension)) {
      extensionReferences.add(extension);
    }
  }


  private boolean isRelevant(Extension extension) {
    // Extensions without a type count as relevant; list logs their failures at debug level only.
    return extension.type() == null || extension.type().equals(ExtensionType.EVENT);
  }

  @Override
  public void remove(Extension extension) {
    if (isRelevant(extension)) {
      extensionReferences.remove(extension);
    }
  }

  public Set<ResolvedEventKitListener> list() {
    // The result is the union over all tracked extensions, and equal listeners collapse into one
    // entry.
    Set<ResolvedEventKitListener> result = new HashSet<>();
    for (Extension extensionReference : extensionReferences) {
      result.addAll(list(extensionReference));
    }

    return result;
  }

  public Set<ResolvedEventKitListener> list(Extension extension) {
    var indexRef = extension.httpEndpointRef();

    try {
      var response = extensionHttpClient.exchange(indexRef, IndexResponse.class);

      var body = response.getBody();
      if (body == null) {
        log.warn("Failed to read event list at {}: missing body", indexRef);
        return Set.of();
      }


      // One invalid entry drops every listener of that extension, not just the offending one.
      var constraintViolations = validationService.validate(body);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(indexRef, constraintViolations);
        return Set.of();
      }

      return body.eventListeners().stream()
                 .map(l -> {
                   // A blank method defaults to POST. For example, method "" with path "/on-event"
                   // resolves to POST /on-event relative to the index endpoint.
                   var httpEndpointRef = indexRef.resolve(
                       StringUtils.isBlank(l.getMethod()) ? "POST" : l.getMethod(),
                       l.getPath()
                   );
                   // Names are lowercased so that shouldForward's lowercase comparison in
                   // EventKitAdapterService matches them.
                   return new ResolvedEventKitListener(httpEndpointRef, l.getListenTo().stream().map(String::toLowerCase).collect(Collectors.toSet()));
                 })
                 .collect(Collectors.toSet());
    } catch (Exception e) {
      if (extension.type() == null) {
        // references without a type are optional, log without a stack trace
        log.debug("Listing event kit listeners for optional reference {} failed: {}", indexRef, e.getMessage());
      } else {
        extensionErrorHandlingStrategy.logRecoverableException(e, "event list", indexRef);
      }
      return Set.of();
    }
  }

  /**
   * Calls the given event kit listener.  In case of an exception, logs the exception.
   *
   * @param endpointRef the endpoint to call.
   * @param eventJson   the event to send.
   */
  public void triggerListener(HttpEndpointRef endpointRef, String eventJson) {
    try {
      // RawValue makes Jackson write the event JSON as-is rather than as a quoted string.
      // Void.class discards any response body.
      extensionHttpClient.exchange(endpointRef, new RawValue(eventJson), Void.class);
    } catch (Exception e) {
      extensionErrorHandlingStrategy.logRecoverableException(e, "trigger event listener", endpointRef);
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public record IndexResponse(@Valid Set<@NotNull EventKitListener> eventListeners) {
    @JsonCreator
    public IndexResponse(Set<EventKitListener> eventListeners) {
      // A missing or null "eventListeners" becomes an empty set, so a body of {} yields no
      // listeners and list never streams over null.
      this.eventListeners = eventListeners == null ? Set.of() : eventListeners;
    }
  }
}
