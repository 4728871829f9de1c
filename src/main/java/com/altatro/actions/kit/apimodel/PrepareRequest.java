/*
 * Prepare input where the execution ID and JSON config are required, the target is optional but
 * validated when given, and the execution context is optional without cascaded validation.
 */
package com.altatro.actions.kit.apimodel;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.springframework.lang.Nullable;

@Value
@NonFinal
public class PrepareRequest {
  @NotNull UUID executionId;
  @Nullable @Valid Target target;
  @NotNull JsonNode config;
  @Nullable PrepareRequestExecutionContext executionContext;
}
