/*
 * Immutable, subclassable metrics query made of a required endpoint reference with call interval
 * and a required list of at most 32 non-null parameters, both validated in cascade.
 */
package com.altatro.actions.kit.apimodel;

import com.altatro.extensions.common.model.PostDefaultHttpPathRefWithCallInterval;
import com.altatro.shared.connector.api.actions.Parameter;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class MetricsQueryConfiguration {
  @Valid @NotNull PostDefaultHttpPathRefWithCallInterval endpoint;
  @Valid @NotNull @Size(max = 32) List<@NotNull Parameter> parameters;
}
