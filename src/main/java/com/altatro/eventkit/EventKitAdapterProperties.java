package com.altatro.eventkit;

import com.altatro.extensions.common.model.PropertyBasedHttpEndpointRef;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Bound from the altatro.agent.events prefix; the extensions set is final, so binding adds to it
 * rather than replacing it.
 */
@Data
@ConfigurationProperties("altatro.agent.events")
public class EventKitAdapterProperties {
  /** Default amount of events in a page */
  private int pageSize = 50;

  /** Defer time between sending event pages */
  private Duration pageThrottling = Duration.ofMillis(1000);

  /** Registered extensions */
  @NestedConfigurationProperty
  private final Set<PropertyBasedHttpEndpointRef> extensions = new HashSet<>();
}
