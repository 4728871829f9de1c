/*
 * Handles "key-value" and "key_value" parameters: supplied values pass through unchanged and are
 * never replaced. The default is always a new empty JSON array from the injected ObjectMapper, and
 * any declared default is ignored.
 */
package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.shared.connector.api.actions.Parameter;

import java.util.HashSet;
import java.util.Set;

public class KeyValueParameterTranslator implements ParameterTranslator {
  /**
   * This is a mutable set filled in the static block, and getParameterTypes hands out this same
   * instance.
   */
  public static final Set<String> PARAMETER_TYPES = new HashSet<>();

  static {
    PARAMETER_TYPES.add("key-value");
    PARAMETER_TYPES.add("key_value");
  }

  private final ObjectMapper objectMapper;

  public KeyValueParameterTranslator(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public Set<String> getParameterTypes() {
    return PARAMETER_TYPES;
  }

  @Override
  public JsonNode translate(Parameter parameter, JsonNode value) {
    return value;
  }

  @Override
  public boolean shouldUseDefaultValue(JsonNode value) {
    return false;
  }

  @Override
  public JsonNode getDefaultValue(Parameter parameter) {
    return objectMapper.createArrayNode();
  }
}
