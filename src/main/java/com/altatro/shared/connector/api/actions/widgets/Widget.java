package com.altatro.shared.connector.api.actions.widgets;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A widget of an action, passed from the extension to the platform unread. All JSON properties,
 * including any type discriminator, are kept as they came.
 */
@EqualsAndHashCode
@ToString
public class Widget {
  /**
   * Kept as raw JSON nodes so unknown widget kinds survive. Equality over all properties lets a
   * set drop identical widgets.
   */
  @JsonAnyGetter @JsonAnySetter
  private final Map<String, JsonNode> properties = new LinkedHashMap<>();
}
