package com.altatro.shared.connector.api.actions;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

/**
 * The target selection of an action. Only the target type is read; all other JSON properties are
 * passed to the platform as they came.
 */
@Data
public class TargetSelection {
  private String targetType;

  @Getter(AccessLevel.NONE)
  @JsonAnyGetter @JsonAnySetter
  private final Map<String, JsonNode> properties = new LinkedHashMap<>();
}
