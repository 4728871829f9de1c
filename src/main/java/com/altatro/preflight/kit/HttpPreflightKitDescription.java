/*
 * Immutable description of one HTTP preflight: its resolved start, status and cancel endpoints,
 * the metadata that identifies it, and how often to poll status. Cancel and the interval may be
 * null. The ID and name accessors read through to the metadata.
 */
package com.altatro.preflight.kit;

import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.preflight.registry.PreflightActionMetadata;

import java.beans.ConstructorProperties;
import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.lang.Nullable;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"start", "status", "cancel", "metadata", "statusCheckInterval"})))
public class HttpPreflightKitDescription {
  private final HttpEndpointRef start;
  private final HttpEndpointRef status;
  @Nullable
  private final HttpEndpointRef cancel;
  private final PreflightActionMetadata metadata;
  @Nullable
  private final Duration statusCheckInterval;

  public String getId() { return metadata.getId(); }

  public String getName() { return metadata.getName(); }
}
