package com.altatro.actions.kit.apimodel;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.springframework.lang.Nullable;

@Value
@NonFinal
public class StatusRequest {
  /**
   * The state is the latest opaque JSON the extension returned.
   */
  @NotNull UUID executionId;
  /**
   * May be null; no constraint applies to its content.
   */
  @Nullable JsonNode state;
}
