/*
 * Describes one extension's HTTP implementation of an action: prepare and start endpoints,
 * optional status, stop and metric endpoints, metadata and optional intervals. Lombok @Data
 * generates the all-final-fields constructor, getters, equals and hashCode; getId and getName read
 * through to the metadata.
 */
package com.altatro.actions.kit;

import com.altatro.actions.registry.ActionMetadata;
import com.altatro.extensions.common.model.HttpEndpointRef;

import java.time.Duration;

import lombok.Data;

import org.springframework.lang.Nullable;

@Data
public class HttpActionKitDescription {
  private final HttpEndpointRef prepare;
  private final HttpEndpointRef start;
  @Nullable
  private final HttpEndpointRef status;
  @Nullable
  private final HttpEndpointRef stop;
  @Nullable
  private final HttpEndpointRef queryMetrics;
  private final ActionMetadata metadata;

  @Nullable
  private final Duration statusCheckInterval;

  @Nullable
  private final Duration queryMetricsInterval;

  public String getId() {
    return metadata.getId();
  }

  public String getName() {
    return metadata.getName();
  }
}
