/*
 * Holds the current HTTP preflight descriptions keyed by action ID and serves metadata lookups and
 * new adapters from them. UpdateInfo fetches the full list from the REST operations on a fixed
 * delay and also on each extension registration event. It replaces the whole map and publishes a
 * change event only when the contents differ. Readers use whichever map the volatile field holds
 * at that moment.
 */
package com.altatro.preflight.kit;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.altatro.extensions.common.model.ExtensionRegistrationUpdateEvent;
import com.altatro.preflight.PreflightAction;
import com.altatro.preflight.registry.PreflightActionMetadata;
import com.altatro.preflight.registry.PreflightActionRegistry;
import com.altatro.preflight.registry.PreflightActionsChangedEvent;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;

public class HttpPreflightKitRegistry implements PreflightActionRegistry {
  private static final Logger log = LoggerFactory.getLogger(HttpPreflightKitRegistry.class);
  /**
   * Volatile so that readers see the newest map without taking the lock. It starts empty, so
   * lookups made before the first refresh find nothing.
   */
  private volatile SetMultimap<String, HttpPreflightKitDescription> actionImplementations = MultimapBuilder.hashKeys().hashSetValues().build();
  private final HttpPreflightKitRestOperations restOperations;
  private final ApplicationEventPublisher publisher;

  public HttpPreflightKitRegistry(HttpPreflightKitRestOperations restOperations, ApplicationEventPublisher publisher) {
    this.restOperations = restOperations;
    this.publisher = publisher;
  }

  @EventListener
  public void onAutoDiscoveryUpdate(ExtensionRegistrationUpdateEvent unused) {
      updateInfo();
  }

  /**
   * The delay defaults to 300 seconds and counts from the end of the previous run. The method is
   * synchronized so that scheduled and event-triggered refreshes do not interleave.
   */
  @Scheduled(fixedDelayString = "${altatro.agent.preflight.extensionsFetchIntervalInSeconds:300}", timeUnit = TimeUnit.SECONDS)
  protected synchronized void updateInfo() {
      SetMultimap<String, HttpPreflightKitDescription> result = restOperations.list();
      // Multimap equality compares contents. A refresh that returns the same descriptions keeps
      // the old map and publishes no event.
      if (!Objects.equals(result, actionImplementations)) {
          log.info("Refreshed {} preflight extensions", result.size());
          actionImplementations = result;
          publisher.publishEvent(new PreflightActionsChangedEvent());
      }
  }
  @Override
  public PreflightAction createPreflightAction(String preflightActionId, String preflightActionVersion) {
    Set<HttpPreflightKitDescription> implementations = actionImplementations.get(preflightActionId);
    // SetMultimap.get returns an empty set for an unknown key, never null, so this check covers
    // unknown IDs.
    if (implementations.isEmpty()) {
      throw new NoSuchElementException(preflightActionId);
    }
    // The adapter receives every description for the ID and chooses the version itself.
    return new HttpPreflightKitAdapter(implementations, preflightActionId, preflightActionVersion, restOperations);
  }

  @Override
  public Set<PreflightActionMetadata> getAvailablePreflightActions() {
    // Gathers the metadata of every description across all IDs into one set.
    return actionImplementations
            .values()
            .stream()
            .map(HttpPreflightKitDescription::getMetadata)
            .collect(Collectors.toSet());
  }

  @Override
  public Optional<PreflightActionMetadata> findPreflightAction(String preflightActionId) {
      // FindFirst over a hash set: when several descriptions share the ID, which one's metadata is
      // returned is unspecified.
      return actionImplementations.get(preflightActionId)
              .stream()
              .map(HttpPreflightKitDescription::getMetadata)
              .findFirst();
  }
}
