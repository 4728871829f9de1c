package com.altatro.actions.kit.apimodel;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.springframework.lang.Nullable;

@Value
@NonFinal
public class QueryMetricsRequest {
  /**
   * The timestamp is the time the metrics are queried for; the target is absent for actions
   * without one.
   */
  @NotNull UUID executionId;
  @NotNull Instant timestamp;
  /**
   * Required, but any JSON shape passes; its content is not validated here.
   */
  @NotNull JsonNode config;
  @Nullable @Valid Target target;
}
