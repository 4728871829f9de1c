/*
 * Turns five configured sets of endpoint references into extensions and marks each one with
 * DISCOVERY, ACTION, EVENT or ADVICE, or with a null type for the generic set. The class's simple
 * name is given as each extension's first constructor argument. getExtensions rebuilds the
 * combined set on every call and emits it once in a Flux that then completes, so no later changes
 * are pushed to subscribers.
 */
package com.altatro.extensions.registration.service.properties;

import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.model.PropertyBasedHttpEndpointRef;
import com.altatro.extensions.registration.service.ExtensionRegistrator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import reactor.core.publisher.Flux;

public class PropertyBasedExtensionRegistrator implements ExtensionRegistrator {

  private final Set<PropertyBasedHttpEndpointRef> discoveryExtensions;
  private final Set<PropertyBasedHttpEndpointRef> actionExtensions;
  private final Set<PropertyBasedHttpEndpointRef> eventExtensions;
  private final Set<PropertyBasedHttpEndpointRef> adviceExtensions;
  private final Set<PropertyBasedHttpEndpointRef> genericExtensions;

  /**
   * The sets are stored by reference, so changes that callers make to them show up on the next
   * getExtensions call.
   */
  public PropertyBasedExtensionRegistrator(
      Set<PropertyBasedHttpEndpointRef> discoveryExtensions,
      Set<PropertyBasedHttpEndpointRef> actionExtensions,
      Set<PropertyBasedHttpEndpointRef> eventExtensions,
      Set<PropertyBasedHttpEndpointRef> adviceExtensions,
      Set<PropertyBasedHttpEndpointRef> genericExtensions) {
    this.discoveryExtensions = discoveryExtensions;
    this.actionExtensions = actionExtensions;
    this.eventExtensions = eventExtensions;
    this.adviceExtensions = adviceExtensions;
    this.genericExtensions = genericExtensions;
  }

  @Override
  public Flux<Set<Extension>> getExtensions() {
    // Entries that are equal under Extension's equals, across all five groups, collapse into one
    // in this set.
    var result = new HashSet<Extension>();
    result.addAll(
        discoveryExtensions.stream()
            .map(
                http ->
                    new Extension(
                        this.getClass().getSimpleName(), ExtensionType.DISCOVERY, http))
            .collect(Collectors.toSet()));

    result.addAll(
        actionExtensions.stream()
            .map(
                http ->
                    new Extension(
                        this.getClass().getSimpleName(), ExtensionType.ACTION, http))
            .collect(Collectors.toSet()));

    result.addAll(
        eventExtensions.stream()
            .map(
                http ->
                    new Extension(
                        this.getClass().getSimpleName(), ExtensionType.EVENT, http))
            .collect(Collectors.toSet()));

    result.addAll(
        adviceExtensions.stream()
            .map(
                http ->
                    new Extension(
                        this.getClass().getSimpleName(), ExtensionType.ADVICE, http))
            .collect(Collectors.toSet()));

    // Generic endpoints get a null type, unlike the other four groups.
    result.addAll(
        genericExtensions.stream()
            .map(http -> new Extension(this.getClass().getSimpleName(), null, http))
            .collect(Collectors.toSet()));

    // Flux.just emits the single set and completes right away.
    return Flux.just(result);
  }
}
