/*
 * Turns "boolean" parameter values into JSON booleans: text is parsed, any other node passes
 * through, and the default is built from the declared default text.
 */
package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.altatro.shared.connector.api.actions.Parameter;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BooleanParameterTranslator implements ParameterTranslator {
  public static final Set<String> PARAMETER_TYPES = Collections.singleton("boolean");

  @Override
  public Set<String> getParameterTypes() {
    return PARAMETER_TYPES;
  }

  @Override
  public JsonNode translate(Parameter parameter, JsonNode value) {
    // Text such as "TRUE" becomes true, and any other text, like "yes", becomes false, because
    // Boolean.parseBoolean only accepts "true" ignoring case.
    if (value.isTextual()) {
      return BooleanNode.valueOf(Boolean.parseBoolean(value.asText()));
    }

    return value;
  }

  @Override
  public boolean shouldUseDefaultValue(JsonNode value) {
    return false;
  }

  @Override
  public JsonNode getDefaultValue(Parameter parameter) {
    // A blank default gives JSON null instead of false.
    if (StringUtils.isBlank(parameter.getDefaultValue())) {
      return NullNode.getInstance();
    }
    
    return BooleanNode.valueOf("true".equalsIgnoreCase(parameter.getDefaultValue()));
  }
}
