/*
 * Converts the extension's HTTP describe response and the agent's target attributes into the
 * agent-side models. mapTarget turns a flat attribute list into a key-to-values map.
 * mapDescription builds an ActionMetadata from the response and resolves each advertised endpoint
 * against the describe endpoint. It then bundles the endpoints, metadata and call intervals into
 * an HttpActionKitDescription.
 */
package com.altatro.actions.kit;

import com.altatro.actions.TargetAttribute;
import com.altatro.actions.TargetAttributes;
import com.altatro.actions.kit.apimodel.AdditionalFlag;
import com.altatro.actions.kit.apimodel.DescribeAttackResponse;
import com.altatro.actions.kit.apimodel.MetricsQueryConfiguration;
import com.altatro.actions.kit.apimodel.Target;
import com.altatro.actions.registry.ActionMetadata;
import com.altatro.actions.registry.ActionMetadata.ActionAdditionalFlag;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.model.PostDefaultHttpPathRef;
import com.altatro.extensions.common.model.PostDefaultHttpPathRefWithCallInterval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class HttpActionKitMapper {
  /**
   * Groups attribute values by key, keeping repeated keys and values in stream order; for example,
   * pairs (k,a), (k,b), (h,x) become {k:[a,b], h:[x]}.
   */
  Target mapTarget(String id, TargetAttributes attributes) {
    Map<String, List<String>> mappedAttributes = attributes.stream()
        .collect(Collectors.groupingBy(TargetAttribute::getKey, Collectors.mapping(TargetAttribute::getValue, Collectors.toList())));
    return new Target(id, mappedAttributes);
  }

  /**
   * Copies most fields one-to-one, but defaults a missing parameter list or widget set to an empty
   * collection. A missing time control and a missing flag set stay null.
   */
  HttpActionKitDescription mapDescription(HttpEndpointRef describeRef, DescribeAttackResponse description) {
    // endpoints
    PostDefaultHttpPathRef prepare = description.getPrepare();
    PostDefaultHttpPathRef start = description.getStart();
    PostDefaultHttpPathRefWithCallInterval status = description.getStatus();
    PostDefaultHttpPathRef stop = description.getStop();

    // metadata
    ActionMetadata metadata = new ActionMetadata();
    metadata.setId(description.getId());
    metadata.setName(description.getLabel());
    metadata.setIcon(description.getIcon());
    metadata.setDescription(description.getDescription());
    metadata.setVersion(description.getVersion());
    metadata.setTechnology(description.getTechnology());
    metadata.setCategory(description.getCategory());
    metadata.setKind(description.getKind());
    metadata.setTargetSelection(description.getTargetSelection());
    // Only the time control is converted, to its internal format; null passes through as null.
    metadata.setTimeControl(description.getTimeControl() != null ? description.getTimeControl().getInternalFormat() : null);
    metadata.setParameters(description.getParameters() != null ? description.getParameters() : new ArrayList<>());
    metadata.setWidgets(description.getWidgets() != null ? description.getWidgets() : new HashSet<>());
    metadata.setHint(description.getHint());
    final Set<AdditionalFlag> additionalFlags = description.getAdditionalFlags();
    // A null flag set stays null rather than becoming empty, so consumers can tell "not sent" from
    // "sent empty".
    metadata.setAdditionalFlags(additionalFlags != null ?
        additionalFlags.stream()
            .map(this::mapAdditionalFlags)
            .collect(Collectors.toSet())
        : null);

    // Metric queries count as supported only when both the metrics block and its query are
    // present; either being null disables them.
    final MetricsQueryConfiguration metricsQueryConfiguration =
        description.getMetrics() != null ? description.getMetrics().getQuery() : null;
    final boolean supportsMetricQueries = metricsQueryConfiguration != null;
    metadata.setSupportsMetricQueries(supportsMetricQueries);
    // Query parameters are set only when supported, so they are otherwise left at whatever
    // ActionMetadata holds by default.
    if (supportsMetricQueries) {
      metadata.setMetricQueryParameters(metricsQueryConfiguration.getParameters());
    }

    // Each path is resolved relative to the describe endpoint. Optional endpoints and their call
    // intervals become null together, so a null status endpoint always comes with a null status
    // interval.
    return new HttpActionKitDescription(
        describeRef.resolve(prepare.getMethod(), prepare.getPath()),
        describeRef.resolve(start.getMethod(), start.getPath()),
        status == null ? null : describeRef.resolve(status.getMethod(), status.getPath()),
        stop == null ? null : describeRef.resolve(stop.getMethod(), stop.getPath()),
        supportsMetricQueries ?
            describeRef.resolve(metricsQueryConfiguration.getEndpoint().getMethod(),
                metricsQueryConfiguration.getEndpoint().getPath()) :
            null,
        metadata,
        status == null ? null : status.getCallInterval(),
        supportsMetricQueries ? metricsQueryConfiguration.getEndpoint().getCallInterval() : null
    );
  }

  /**
   * Matches by constant name, so Enum.valueOf throws IllegalArgumentException for a flag with no
   * same-named ActionAdditionalFlag constant; a null flag maps to null.
   */
  private ActionAdditionalFlag mapAdditionalFlags(AdditionalFlag additionalFlag) {
    return additionalFlag == null ? null :
        ActionAdditionalFlag.valueOf(additionalFlag.name())
        ;
  }
}
