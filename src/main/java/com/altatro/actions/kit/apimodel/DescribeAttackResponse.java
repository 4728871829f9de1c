/*
 * Immutable value object describing one action as an extension returns it. Lombok's @Value makes
 * every field private and final with a getter, and @NonFinal leaves the class open to subclassing.
 * The bean-validation annotations take effect only when a validator runs over an instance.
 */
package com.altatro.actions.kit.apimodel;

import com.altatro.actions.Kind;
import com.altatro.extensions.common.model.PostDefaultHttpPathRef;
import com.altatro.extensions.common.model.PostDefaultHttpPathRefWithCallInterval;
import com.altatro.shared.connector.api.actions.Hint;
import com.altatro.shared.connector.api.actions.Parameter;
import com.altatro.shared.connector.api.actions.TargetSelection;
import com.altatro.shared.connector.api.actions.widgets.Widget;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Set;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.springframework.lang.Nullable;

/**
 * An action extension's description of one action. Kind, time control, prepare and start are
 * required because the agent dereferences them; status, stop and metrics are optional.
 */
@Value
@NonFinal
public class DescribeAttackResponse {
  @NotBlank String id;
  @NotBlank String label;
  @Nullable String icon;
  @Nullable String description;
  @NotBlank String version;
  @Nullable String technology;
  @Nullable String category;
  @NotNull Kind kind;
  @Nullable @Valid TargetSelection targetSelection;
  @NotNull TimeControlForApi timeControl;
  @Nullable @Valid List<@NotNull Parameter> parameters;
  @Nullable @Valid Set<@NotNull Widget> widgets;
  @Nullable @Valid Hint hint;
  @Nullable Set<AdditionalFlag> additionalFlags;
  @Nullable @Valid MetricsConfiguration metrics;
  @Valid @NotNull PostDefaultHttpPathRef prepare;
  @Valid @NotNull PostDefaultHttpPathRef start;
  /**
   * Only status uses the path reference type that also carries a call interval.
   */
  @Nullable @Valid PostDefaultHttpPathRefWithCallInterval status;
  @Nullable @Valid PostDefaultHttpPathRef stop;
}
