/*
 * Passes "header" parameter values through unchanged and never asks for the default. When no value
 * is supplied, the result is JSON null, and any declared default text is ignored.
 */
package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.altatro.shared.connector.api.actions.Parameter;

import java.util.Set;

public class HeaderParameterTranslator implements ParameterTranslator {
  public static final Set<String> PARAMETER_TYPES = Set.of("header");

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
    return NullNode.getInstance(); // always null
  }
}
