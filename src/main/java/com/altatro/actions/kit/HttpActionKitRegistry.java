/*
 * Keeps the current set of HTTP action implementations, keyed by action id, and serves lookups and
 * action creation from it. The map is refetched whole through the REST operations on a fixed
 * schedule and whenever an extension registration update event arrives. It is replaced and an
 * ActionsChangedEvent published only when the fetched map differs from the current one.
 */
package com.altatro.actions.kit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.altatro.actions.Action;
import com.altatro.actions.kit.parameters.ParameterTranslationService;
import com.altatro.actions.registry.ActionMetadata;
import com.altatro.actions.registry.ActionRegistry;
import com.altatro.actions.registry.ActionsChangedEvent;
import com.altatro.extensions.common.model.ExtensionRegistrationUpdateEvent;

import io.opentelemetry.api.OpenTelemetry;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
public class HttpActionKitRegistry implements ActionRegistry {
  /**
   * Volatile so readers on other threads see each newly swapped-in map. Writers never mutate it in
   * place; they only replace the reference inside the synchronized updateInfo.
   */
  private volatile SetMultimap<String, HttpActionKitDescription> actionImplementations =
      MultimapBuilder.hashKeys().hashSetValues().build();
  private final HttpActionKitRestOperations restOperations;
  private final ApplicationEventPublisher publisher;
  private final ParameterTranslationService parameterTranslationService;
  private final ObjectMapper objectMapper;
  private final OpenTelemetry openTelemetry;

  public HttpActionKitRegistry(HttpActionKitRestOperations restOperations, ApplicationEventPublisher publisher,
      ParameterTranslationService parameterTranslationService, ObjectMapper objectMapper, OpenTelemetry openTelemetry) {
    this.restOperations = restOperations;
    this.publisher = publisher;
    this.parameterTranslationService = parameterTranslationService;
    this.objectMapper = objectMapper;
    this.openTelemetry = openTelemetry;
  }

  /**
   * Any registration update triggers an immediate full refetch; the event's content is not used.
   */
  @EventListener
  public void onAutoDiscoveryUpdate(ExtensionRegistrationUpdateEvent ignored) {
    updateInfo();
  }

  /**
   * Fixed delay is measured from the end of the previous run, 300 seconds unless the property is
   * set. Synchronized so a scheduled run and an event-triggered run cannot interleave.
   */
  @Scheduled(
      fixedDelayString = "${altatro.agent.attacks.extensionsFetchIntervalInSeconds:300}",
      timeUnit = TimeUnit.SECONDS)
  protected synchronized void updateInfo() {
    final SetMultimap<String, HttpActionKitDescription> result = restOperations.list();
    // Multimap equality compares all key-value pairs, so listeners are notified only on a real
    // change.
    if (!Objects.equals(result, actionImplementations)) {
      log.info("Refreshed {} action extensions", result.size());
      actionImplementations = result;
      publisher.publishEvent(new ActionsChangedEvent());
    }
  }

  @Override
  public Action<?, ?> createAction(String id) {
    // Guava's SetMultimap.get returns an empty set for an unknown id, never null, hence the
    // isEmpty check.
    Set<HttpActionKitDescription> implementations = actionImplementations.get(id);
    if (implementations.isEmpty()) {
      throw new NoSuchElementException(id);
    }

    // All implementations for the id go to one adapter.
    return new HttpActionKitAdapter(implementations, restOperations, parameterTranslationService, objectMapper, openTelemetry);
  }

  @Override
  public Set<ActionMetadata> getAvailableActions() {
    // Flattens the metadata of every implementation of every id into one set.
    return actionImplementations.values().stream().map(HttpActionKitDescription::getMetadata).collect(Collectors.toSet());
  }

  @Override
  public Optional<ActionMetadata> findAction(String id) {
    // The value set is a hash set, so when several implementations share an id, which one's
    // metadata is returned is unspecified.
    return actionImplementations.get(id).stream()
        .map(HttpActionKitDescription::getMetadata)
        .findFirst();
  }
}
