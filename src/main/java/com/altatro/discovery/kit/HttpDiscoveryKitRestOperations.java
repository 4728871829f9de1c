/*
 * Collects discovery metadata from registered HTTP extensions and then fetches targets from one
 * discovery endpoint at a time. The add and remove listener calls keep a concurrent set of
 * extensions whose type is null or DISCOVERY. listAll calls each extension's index endpoint,
 * resolves every returned reference against it, and fetches each description one by one. Any
 * failure is logged and dropped, so one broken extension or reference never aborts the whole
 * listing. discover and discoverWithRetry then use a discovery description to request targets,
 * passing ETags so unchanged results come back as "not modified".
 */
package com.altatro.discovery.kit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.altatro.common.InterningStringListMapDeserializer;
import com.altatro.discovery.DiscoveryResult;
import com.altatro.discovery.registry.TargetAttributeDescription;
import com.altatro.discovery.registry.TargetEnrichmentRule;
import com.altatro.discovery.registry.TargetTypeDescription;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionIds;
import com.altatro.extensions.common.model.ExtensionListener;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.model.GetDefaultHttpPathRef;
import com.altatro.extensions.common.model.GetDefaultHttpPathRefWithCallInterval;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.service.ExtensionErrorHandlingStrategy;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;

import io.github.resilience4j.retry.annotation.Retry;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.event.Level;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

@Slf4j
public class HttpDiscoveryKitRestOperations implements ExtensionListener {
  /**
   * Backed by ConcurrentHashMap so listener add/remove calls can run while listAll or
   * getHttpEndpointRefs iterate; those iterators are weakly consistent and never throw
   * ConcurrentModificationException.
   */
  private final Set<Extension> extensionReferences = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final ExtensionResponseValidationService extensionResponseValidationService;
  private final ExtensionErrorHandlingStrategy extensionErrorHandlingStrategy;
  private final ExtensionHttpClient extensionHttpClient;

  public HttpDiscoveryKitRestOperations(
      ObjectMapper objectMapper,
      ExtensionResponseValidationService extensionResponseValidationService,
      ExtensionHttpClient extensionHttpClient) {

    this.extensionResponseValidationService = extensionResponseValidationService;
    // The object mapper is used only to build this strategy, which is bound to this class and
    // reports every logged or rethrown extension failure below.
    this.extensionErrorHandlingStrategy = new ExtensionErrorHandlingStrategy(HttpDiscoveryKitRestOperations.class, objectMapper);
    this.extensionHttpClient = extensionHttpClient;
  }

  /**
   * Starts from an empty result and merges each extension's result into it, so equal descriptions
   * from several extensions collapse into one set entry.
   */
  public IndexResult listAll() {
    IndexResult result = new IndexResult();

    for (Extension extensionReference : extensionReferences) {
      result.append(listAll(extensionReference));
    }

    return result;
  }

  /**
   * Any exception from the index call or its processing ends in the catch below and yields an
   * empty result. Failures inside a single describe call are handled there and only drop that one
   * entry.
   */
  private IndexResult listAll(Extension extension) {
    HttpEndpointRef indexRef = extension.httpEndpointRef();

    log.trace("Listing discoveries, target types, target attributes and enrichment rules for {}", indexRef);
    try {
      ResponseEntity<IndexResponse> response = extensionHttpClient.exchange(indexRef, IndexResponse.class);
      IndexResponse body = response.getBody();
      // A missing body, or one whose four lists are all null, is logged and treated as an
      // extension that offers nothing.
      if (body == null || (body.discoveries() == null && body.targetTypes() == null && body.targetAttributes() == null && body.targetEnrichmentRules() == null)) {
        log.warn("Listing discoveries, target types, target attributes and enrichment rules for {} returned empty result", indexRef);
        return new IndexResult();
      }

      // The whole index is rejected if any reference is null or invalid. Partial indexes are never
      // processed.
      Set<ConstraintViolation<IndexResponse>> constraintViolations = extensionResponseValidationService.validate(body);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(indexRef, constraintViolations);
        return new IndexResult();
      }

      Set<HttpDiscoveryKitDiscoveryDescription> discoveryDescriptions = new HashSet<>();
      if (body.discoveries() != null) {
        // Each reference's method and path are resolved relative to the index endpoint, so
        // relative paths point at the same extension. Describe calls that fail return null and are
        // filtered out here.
        discoveryDescriptions = body.discoveries()
            .stream()
            .map(ref -> describeDiscovery(indexRef.resolve(ref.getMethod(), ref.getPath())))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        log.trace("Listing discoveries for {} returned {} discoveries", indexRef, discoveryDescriptions.size());
      }

      Set<TargetTypeDescription> targetTypeDescriptions = new HashSet<>();
      if (body.targetTypes() != null) {
        targetTypeDescriptions = body.targetTypes()
            .stream()
            .map(ref -> describeTargetType(indexRef.resolve(ref.getMethod(), ref.getPath())))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        log.trace("Listing target types for {} returned {} target types", indexRef, targetTypeDescriptions.size());
      }

      Set<TargetAttributeDescription> targetAttributeDescriptions = new HashSet<>();
      if (body.targetAttributes() != null) {
        // flatMap is used because one attribute endpoint can describe many attributes.
        // describeTargetAttributes returns an empty list, never null, on failure, so flatMap
        // always has a stream to work with.
        targetAttributeDescriptions = body.targetAttributes()
            .stream()
            .flatMap(ref -> describeTargetAttributes(indexRef.resolve(ref.getMethod(), ref.getPath())).stream())
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        log.trace("Listing target attributes for {} returned {} target attributes", indexRef, targetAttributeDescriptions.size());
      }

      Set<TargetEnrichmentRule> targetEnrichmentRules = new HashSet<>();
      if (body.targetEnrichmentRules() != null) {
        targetEnrichmentRules = body.targetEnrichmentRules()
            .stream()
            .map(ref -> describeTargetEnrichmentRule(indexRef.resolve(ref.getMethod(), ref.getPath())))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        log.trace("Listing target enrichment rules for {} returned {} enrichment rules", indexRef, targetEnrichmentRules.size());
      }

      return new IndexResult(discoveryDescriptions, targetTypeDescriptions, targetAttributeDescriptions, targetEnrichmentRules);
    } catch (Exception e) {
      // An extension with no type is treated as optional, so its failures are logged only at debug
      // level. A DISCOVERY extension's failure goes through the recoverable-exception handling
      // instead.
      if (extension.type() == null) {
        log.debug("Listing discoveries, target types, target attributes and enrichment rules for optional reference {} failed: {}", indexRef, e.getMessage());
      } else {
        extensionErrorHandlingStrategy.logRecoverableException(e, "discovery index", indexRef);
      }
      return new IndexResult();
    }
  }

  /**
   * Builds a new set from the extensions present at the time of the call. Later add or remove
   * calls do not change it.
   */
  public Set<HttpEndpointRef> getHttpEndpointRefs() {
    return extensionReferences.stream().map(Extension::httpEndpointRef).collect(Collectors.toSet());
  }

  /**
   * Returns null on an empty body, an invalid body or any exception. The listAll stream drops
   * those nulls.
   */
  @Nullable
  private HttpDiscoveryKitDiscoveryDescription describeDiscovery(HttpEndpointRef describeRef) {
    log.trace("Describing discovery {}", describeRef);
    try {
      ResponseEntity<DescribeDiscoveryResponse> response = extensionHttpClient.exchange(describeRef, DescribeDiscoveryResponse.class);
      DescribeDiscoveryResponse describeDiscoverResponse = response.getBody();
      if (describeDiscoverResponse == null) {
        log.warn("Describing discovery {} returned empty body", describeRef);
        return null;
      }

      Set<ConstraintViolation<DescribeDiscoveryResponse>> constraintViolations = extensionResponseValidationService.validate(describeDiscoverResponse);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(describeRef, constraintViolations);
        return null;
      }

      // Validation has already ensured that discover is non-null, so no null check is needed here.
      // Its path is resolved relative to the describe endpoint, not the index.
      GetDefaultHttpPathRefWithCallInterval discover = describeDiscoverResponse.discover();
      HttpDiscoveryKitDiscoveryDescription description = new HttpDiscoveryKitDiscoveryDescription(describeDiscoverResponse.id, discover.getCallInterval(),
          describeRef.resolve(discover.getMethod(), discover.getPath()));
      log.trace("Describing discovery {} returned {}", describeRef, description);
      return description;
    } catch (Exception e) {
      extensionErrorHandlingStrategy.logRecoverableException(e, "discovery description", describeRef);
      return null;
    }
  }

  /**
   * Uses the same null-on-failure pattern as describeDiscovery, but the registry type is
   * deserialized and validated directly instead of going through a wrapper record.
   */
  @Nullable
  private TargetEnrichmentRule describeTargetEnrichmentRule(HttpEndpointRef describeRef) {
    log.trace("Describing target enrichment rule {}", describeRef);
    try {
      ResponseEntity<TargetEnrichmentRule> response = extensionHttpClient.exchange(describeRef, TargetEnrichmentRule.class);
      TargetEnrichmentRule targetEnrichmentRule = response.getBody();
      if (targetEnrichmentRule == null) {
        log.warn("Describing target enrichment rule {} returned empty body", describeRef);
        return null;
      }

      Set<ConstraintViolation<TargetEnrichmentRule>> constraintViolations = extensionResponseValidationService.validate(targetEnrichmentRule);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(describeRef, constraintViolations);
        return null;
      }

      log.trace("Describing target enrichment rule {} returned {}", describeRef, targetEnrichmentRule);
      return targetEnrichmentRule;
    } catch (Exception e) {
      extensionErrorHandlingStrategy.logRecoverableException(e, "target enrichment rule description", describeRef);
      return null;
    }
  }

  /**
   * Returns an empty list rather than null on every failure path, because the caller flattens the
   * result.
   */
  private List<TargetAttributeDescription> describeTargetAttributes(HttpEndpointRef describeRef) {
    log.trace("Describing target attributes {}", describeRef);
    try {
      ResponseEntity<DescribeTargetAttributeResponse> response = extensionHttpClient.exchange(describeRef, DescribeTargetAttributeResponse.class);
      DescribeTargetAttributeResponse body = response.getBody();
      if (body == null) {
        log.warn("Describing target attributes {} returned empty body", describeRef);
        return List.of();
      }

      Set<ConstraintViolation<DescribeTargetAttributeResponse>> constraintViolations = extensionResponseValidationService.validate(body);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(describeRef, constraintViolations);
        return List.of();
      }

      // Validation ensures that attributes is non-null. Null elements are still possible and are
      // removed by the caller's filter.
      List<TargetAttributeDescription> attributes = body.attributes();
      log.trace("Describing target attributes {} returned {}", describeRef, attributes);
      return attributes;
    } catch (Exception e) {
      extensionErrorHandlingStrategy.logRecoverableException(e, "target attribute description", describeRef);
      return List.of();
    }
  }

  /**
   * Returns null on an empty body, a validation failure or any exception. listAll drops those
   * nulls.
   */
  @Nullable
  private TargetTypeDescription describeTargetType(HttpEndpointRef describeRef) {
    log.trace("Describing target type {}", describeRef);
    try {
      ResponseEntity<TargetTypeDescription> response = extensionHttpClient.exchange(describeRef, TargetTypeDescription.class);
      TargetTypeDescription targetTypeDescription = response.getBody();
      if (targetTypeDescription == null) {
        log.warn("Describing target type {} returned empty body", describeRef);
        return null;
      }

      Set<ConstraintViolation<TargetTypeDescription>> constraintViolations = extensionResponseValidationService.validate(targetTypeDescription);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(describeRef, constraintViolations);
        return null;
      }

      log.trace("Describing target type {} returned {}", describeRef, targetTypeDescription);
      return targetTypeDescription;
    } catch (Exception e) {
      extensionErrorHandlingStrategy.logRecoverableException(e, "target type description", describeRef);
      return null;
    }
  }

  /**
   * Resilience4j repeats the call under the "httpDiscovery" settings whenever it throws. Once
   * retries run out, it calls discoverFallback with the same two arguments plus the exception.
   */
  @Retry(name = "httpDiscovery", fallbackMethod = "discoverFallback")
  public DiscoveryResult discoverWithRetry(HttpDiscoveryKitDiscoveryDescription info, String etag) {
    log.trace("Discovering targets with retry for {}", info.getDiscover());
    return discover(info, etag);
  }

  /**
   * Several outcomes are possible: notModified for a 304 or after an exception has been handled,
   * empty for a missing or invalid body, and full with the targets and the response ETag
   * otherwise.
   */
  public DiscoveryResult discover(HttpDiscoveryKitDiscoveryDescription info, String etag) {
    try {
      log.trace("Discovering targets for {}", info.getDiscover());
      HttpHeaders headers = new HttpHeaders();
      // A blank or null etag sends no If-None-Match header, so the extension always returns a full
      // body. An etag of "abc" lets it answer 304 instead.
      if (StringUtils.hasText(etag)) {
        headers.setIfNoneMatch(etag);
      }

      ResponseEntity<DiscoverResponse> response = extensionHttpClient.exchange(info.getDiscover(), null, DiscoverResponse.class, headers);
      // A 304 has no body, so this check must come before reading it. Otherwise an unchanged
      // result would be reported as empty.
      if (response.getStatusCode().isSameCodeAs(HttpStatus.NOT_MODIFIED)) {
        log.trace("Discover {} returned not modified", info.getDiscover());
        return DiscoveryResult.notModified();
      }

      DiscoverResponse body = response.getBody();
      if (body == null) {
        log.warn("Discover {} returned empty body", info.getDiscover());
        return DiscoveryResult.empty();
      }

      Set<ConstraintViolation<DiscoverResponse>> constraintViolations = extensionResponseValidationService.validate(body);
      if (!constraintViolations.isEmpty()) {
        extensionErrorHandlingStrategy.logInvalidExtensionResponse(info.getDiscover(), constraintViolations);
        return DiscoveryResult.empty();
      }

      // The extension id is derived from the discover URL and stamped on every target and
      // enrichment item as "altatro.extension".
      String extensionId = ExtensionIds.getExtensionId(info.getDiscover().getUrl());
      // Targets are sorted by id with nulls last, so ids "b", null and "a" come out as "a", "b",
      // null. This gives a stable order across calls.
      List<com.altatro.discovery.Target> targets = defaultEmptyList(body.targets())
          .stream()
          .sorted(Comparator.comparing(Target::id, Comparator.nullsLast(Comparator.naturalOrder())))
          .map(t -> {
            com.altatro.discovery.Target target = new com.altatro.discovery.Target(t.targetType(), t.id(),
                com.altatro.discovery.Target.TargetUsage.TARGET);
            // The label is written only when it is present and the new target does not already
            // have an "altatro.label" attribute.
            if (t.label != null && !target.hasAttribute("altatro.label")) {
              target.addAttribute("altatro.label", t.label);
            }
            target.addAttribute("altatro.extension", extensionId);
            // The extension's own attributes are added after the built-in ones.
            target.addAllAttributes(t.attributes());
            return target;
          })
          .toList();

      // Enrichment items are marked ENRICHMENT_DATA and keep the order the extension sent,
      // unsorted. They carry the extension attribute but no label.
      List<com.altatro.discovery.Target> enrichmentData = defaultEmptyList(body.enrichmentData())
          .stream()
          .map(data -> {
            com.altatro.discovery.Target target = new com.altatro.discovery.Target(data.enrichmentDataType(), data.id(),
                com.altatro.discovery.Target.TargetUsage.ENRICHMENT_DATA);
            target.addAttribute("altatro.extension", extensionId);
            target.addAllAttributes(data.attributes());
            return target;
          })
          .toList();

      log.debug("Discover {} returned {} targets and {} enrichment data", info.getDiscover(), targets.size(), enrichmentData.size());
      // Targets come before enrichment data in the combined list. The ETag from the response
      // headers is returned so the next call can send it back.
      return DiscoveryResult.full(
          Stream.concat(targets.stream(), enrichmentData.stream()).toList(),
          response.getHeaders().getETag());
    } catch (Exception e) {
      // Every exception goes to the strategy's unrecoverable path. If that returns normally, the
      // result is notModified.
      extensionErrorHandlingStrategy.onUnrecoverableException(e, "Discover Failure", info.getDiscover());
      return DiscoveryResult.notModified();
    }
  }

  /**
   * The parameter list must match discoverWithRetry plus a trailing exception for Resilience4j to
   * find this method as the fallback. The etag is unused.
   */
  @SuppressWarnings("java:S1172") //ignore unused signature for fallback method
  public DiscoveryResult discoverFallback(HttpDiscoveryKitDiscoveryDescription info, String ignoredEtag, Exception ex) {
    var level = Level.WARN;
    // Interrupted I/O or thread interrupts are logged at TRACE, and all other exceptions at WARN.
    if (ex instanceof InterruptedIOException || ex instanceof InterruptedException) {
      level = Level.TRACE;
    }
    // With debug enabled, the exception is passed as the final argument so SLF4J logs the full
    // stack trace. Otherwise only the message is logged.
    if (log.isDebugEnabled()) {
      log.atLevel(level).log("Discovery {} threw exception", info, ex);
    } else {
      log.atLevel(level).log("Discovery {} threw exception: {}", info, ex.getMessage());
    }
    log.atLevel(level).log("Falling back and remove targets from discovery {}", info);
    // A failed result is returned, distinct from empty or notModified, which the log message
    // describes as removing the discovery's targets.
    return DiscoveryResult.failed();
  }

  <T> List<T> defaultEmptyList(List<T> list) {
    // Turns a list missing from the response into an empty one so the streams above need no null
    // checks.
    return list == null ? List.of() : list;
  }

  /**
   * Irrelevant extensions are ignored. Adding an extension that is already present has no effect
   * because this is a set.
   */
  @Override
  public void add(Extension extension) {
    if (isRelevant(extension)) {
      extensionReferences.add(extension);
    }
  }

  /**
   * A null type counts as relevant. Such extensions are listed as optional and their index
   * failures are logged only at debug level.
   */
  private boolean isRelevant(Extension extension) {
    return extension.type() == null || extension.type().equals(ExtensionType.DISCOVERY);
  }

  /**
   * Uses the same relevance check as add, so only extensions that could have been added are
   * removed.
   */
  @Override
  public void remove(Extension extension) {
    if (isRelevant(extension)) {
      extensionReferences.remove(extension);
    }
  }

  /**
   * The no-argument constructor creates mutable HashSets so append can add to them. Instances
   * built from the full constructor hold whatever sets were passed in.
   */
  @AllArgsConstructor
  @Data
  public static final class IndexResult {
    private final Set<HttpDiscoveryKitDiscoveryDescription> discoveries;
    private final Set<TargetTypeDescription> targetTypes;
    private final Set<TargetAttributeDescription> targetAttributes;
    private final Set<TargetEnrichmentRule> targetEnrichmentRules;

    public IndexResult() {
      this.discoveries = new HashSet<>();
      this.targetTypes = new HashSet<>();
      this.targetAttributes = new HashSet<>();
      this.targetEnrichmentRules = new HashSet<>();
    }

    /**
     * Merges all four categories from the other result into this one, relying on each element's
     * equals to drop duplicates.
     */
    void append(IndexResult result) {
      this.discoveries.addAll(result.discoveries);
      this.targetTypes.addAll(result.targetTypes);
      this.targetAttributes.addAll(result.targetAttributes);
      this.targetEnrichmentRules.addAll(result.targetEnrichmentRules);
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public record IndexResponse(
      @Valid List<@NotNull GetDefaultHttpPathRef> discoveries,
      @Valid List<@NotNull GetDefaultHttpPathRef> targetTypes,
      @Valid List<@NotNull GetDefaultHttpPathRef> targetAttributes,
      @Valid List<@NotNull GetDefaultHttpPathRef> targetEnrichmentRules
  ) {

    @JsonCreator
    public IndexResponse(List<GetDefaultHttpPathRef> discoveries,
                         List<GetDefaultHttpPathRef> targetTypes,
                         List<GetDefaultHttpPathRef> targetAttributes,
                         List<GetDefaultHttpPathRef> targetEnrichmentRules) {
      // Missing lists become immutable empty lists, so the accessors return empty lists instead of
      // null.
      this.discoveries = discoveries == null ? List.of() : discoveries;
      this.targetTypes = targetTypes == null ? List.of() : targetTypes;
      this.targetAttributes = targetAttributes == null ? List.of() : targetAttributes;
      this.targetEnrichmentRules = targetEnrichmentRules == null ? List.of() : targetEnrichmentRules;
    }
  }

  /**
   * The id must be non-blank and at most 255 characters. discover must be present and valid, with
   * its call interval.
   */
  public record DescribeDiscoveryResponse(
      @NotBlank
      @Size(max = 255) String id,
      @NotNull
      @Valid GetDefaultHttpPathRefWithCallInterval discover
  ) {
  }

  /**
   * Both lists may be absent, and discover replaces a missing list with an empty one. The elements
   * present are validated.
   */
  public record DiscoverResponse(
      @Valid List<Target> targets,
      @Valid List<EnrichmentData> enrichmentData
  ) {
  }

  /**
   * This nested record is why discover refers to the registry Target by its full name. targetType
   * is limited to 64 characters and id and label to 255. attributes is required and deserialized
   * with string interning.
   */
  public record Target(
      @NotBlank
      @Size(max = 255) String id,
      @NotBlank
      @Size(max = 255) String label,
      @NotBlank
      @Size(max = 64) String targetType,
      @NotNull
      @JsonDeserialize(using = InterningStringListMapDeserializer.class)
      Map<String, List<String>> attributes
  ) {
  }

  /**
   * Uses the same limits as Target except that there is no label. The type is named
   * enrichmentDataType and becomes the target type in discover.
   */
  public record EnrichmentData(
      @NotBlank
      @Size(max = 255) String id,
      @NotBlank
      @Size(max = 64) String enrichmentDataType,
      @NotNull
      @JsonDeserialize(using = InterningStringListMapDeserializer.class)
      Map<String, List<String>> attributes
  ) {
  }

  public record DescribeTargetAttributeResponse(
      @Valid @NotNull List<TargetAttributeDescription> attributes
  ) {
  }
}
