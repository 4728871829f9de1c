/*
 * Handles the "file" parameter type by passing supplied values through unchanged. No value is ever
 * replaced by a default, and the default itself ignores whatever default text the parameter
 * declares.
 */
package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.altatro.shared.connector.api.actions.Parameter;

import java.util.Collections;
import java.util.Set;

public class FileParameterTranslator implements ParameterTranslator {
  public static final Set<String> PARAMETER_TYPES = Collections.singleton("file");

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
