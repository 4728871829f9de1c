package com.altatro.actions.kit.apimodel;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.springframework.lang.Nullable;

@Value
@NonFinal
public class StartRequest {
  /**
   * The state is the opaque JSON the extension returned from prepare.
   */
  @NotNull UUID executionId;
  /**
   * May be null; no constraint applies to its content.
   */
  @Nullable JsonNode state;
}
