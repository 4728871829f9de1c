package com.altatro.shared.connector.api.actions;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A hint from the extension, passed to the platform unread. All JSON properties are kept as they
 * came.
 */
@EqualsAndHashCode
@ToString
public class Hint {
  /**
   * LinkedHashMap keeps property order. Equality compares every property, so any difference makes
   * two hints unequal.
   */
  @JsonAnyGetter @JsonAnySetter
  private final Map<String, JsonNode> properties = new LinkedHashMap<>();
}
