/*
 * Collects advice definitions from HTTP extensions of advice type or of no type. Extensions arrive
 * and leave through the listener callbacks into a concurrent set; listAdvice then calls each one's
 * index endpoint, resolves every listed path into a describe request and gathers the validated
 * definitions. A failure for a single extension or advice entry is logged and yields nothing for
 * it, so the other extensions still return their advice.
 */
package com.altatro.advice.kit.domain;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.advice.registry.AdviceDefinition;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionListener;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.model.GetDefaultHttpPathRef;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.service.ExtensionErrorHandlingStrategy;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.ResponseEntity;

@Slf4j
public class HttpAdviceKitRestOperations implements ExtensionListener {
  /**
   * Concurrent set so add and remove may run while listAdvice iterates over it.
   */
  private final Set<Extension> extensionReferences =
      Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final ExtensionResponseValidationService validationService;
  private final ExtensionErrorHandlingStrategy extensionErrorHandlingStrategy;
  private final ExtensionHttpClient extensionHttpClient;

  public HttpAdviceKitRestOperations(
      ObjectMapper objectMapper,
      ExtensionResponseValidationService validationService,
      ExtensionHttpClient extensionHttpClient) {
    this.validationService = validationService;
    this.extensionErrorHandlingStrategy =
        new ExtensionErrorHandlingStrategy(HttpAdviceKitRestOperations.class, objectMapper);
    this.extensionHttpClient = extensionHttpClient;
  }

  @Override
  public void add(Extension extension) {
    if (isRelevant(extension)) {
      extensionReferences.add(extension);
    }
  }

  /**
   * Extensions without a type count as relevant; listAdvice treats them as optional and logs their
   * failures only at debug level.
   */
  private boolean isRelevant(Extension extension) {
    return extension.type() == null || extension.type().equals(ExtensionType.ADVICE);
  }

  @Override
  public void remove(Extension extension) {
    if (isRelevant(extension)) {
      extensionReferences.remove(extension);
    }
  }

  /**
   * Merges every extension's results into one set, so a definition listed by two extensions
   * appears once under AdviceDefinition equality.
   */
  public Set<AdviceDefinition> listAdvice() {
    Set<AdviceDefinition> result = new HashSet<>();
    for (Extension extensionReference : extensionReferences) {
      result.addAll(listAdvice(extensionReference));
    }
    return result;
  }

  private List<AdviceDefinition> listAdvice(Extension extension) {
    HttpEndpointRef indexRef = extension.httpEndpointRef();
    log.trace("Listing advice for {}", indexRef);
    try {
      ResponseEntity<IndexResponse> response =
          extensionHttpClient.exchange(indexRef, IndexResponse.class);
      IndexResponse body = response.getBody();
      if (body == null || body.advice() == null) {
        log.warn("Listing advice for {} returned empty body", indexRef);
        return List.of();
      }

      // One invalid entry, such as a null path reference, fails validation for the whole index and
      // drops all of this extension's advice.
      Set<ConstraintViolation<IndexResponse>> constraintViolations = validationService.validate(body);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(indexRef, constraintViolations);
        return List.of();
      }

      // Each index entry is resolved against the index endpoint and described by a separate
      // request; entries whose description fails come back as null and are filtered out.
      List<AdviceDefinition> advice =
          body.advice().stream()
              .map(a -> describeAdvice(indexRef.resolve(a.getMethod(), a.getPath())))
              .filter(Objects::nonNull)
              .toList();
      log.trace("Listing advice for {} returned {}", indexRef, advice);
      return advice;
    } catch (Exception e) {
      // Untyped extensions fail quietly at debug level, while typed advice extensions go through
      // the shared recoverable-error logging.
      if (extension.type() == null) {
        log.debug("Listing advice definitions for optional reference {} failed: {}", indexRef, e.getMessage());
      } else {
        extensionErrorHandlingStrategy.logRecoverableException(e, "advice index", indexRef);
      }
      return List.of();
    }
  }

  @Nullable
  private AdviceDefinition describeAdvice(HttpEndpointRef describeRef) {
    log.trace("Describing advice {}", describeRef);
    try {
      ResponseEntity<AdviceDefinition> response =
          extensionHttpClient.exchange(describeRef, AdviceDefinition.class);
      AdviceDefinition advice = response.getBody();
      if (advice == null) {
        log.warn("Describing advice {} returned empty body", describeRef);
        return null;
      }

      Set<ConstraintViolation<AdviceDefinition>> constraintViolations = validationService.validate(advice);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(describeRef, constraintViolations);
        return null;
      }

      log.trace("Describing advice {} returned {}", describeRef, advice);
      return advice;
    } catch (Exception e) {
      extensionErrorHandlingStrategy.logRecoverableException(e, "advice description", describeRef);
      return null;
    }
  }

  /**
   * Unknown JSON fields in the index are ignored, and a missing or null advice list becomes an
   * empty list in the constructor.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record IndexResponse(@Valid List<@NotNull GetDefaultHttpPathRef> advice) {
    @JsonCreator
    public IndexResponse(@JsonAlias("advice") List<GetDefaultHttpPathRef> advice) {
        this.advice = advice != null ? advice : List.of();
    }
  }
}
