/*
 * Immutable, subclassable wrapper around an optional metrics query, which is validated only when
 * present.
 */
package com.altatro.actions.kit.apimodel;

import jakarta.validation.Valid;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.springframework.lang.Nullable;

@Value
@NonFinal
public class MetricsConfiguration {
  @Nullable @Valid MetricsQueryConfiguration query;
}
