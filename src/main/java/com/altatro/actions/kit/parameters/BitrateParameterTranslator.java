/*
 * Handles the "bitrate" parameter type: supplied values pass through untouched and are never
 * swapped for the default. The default comes from the parameter's declared default text.
 */
package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.altatro.shared.connector.api.actions.Parameter;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BitrateParameterTranslator implements ParameterTranslator {
  public static final Set<String> PARAMETER_TYPES = Set.of("bitrate");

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
    // A blank or missing default gives JSON null rather than an empty string node.
    if (StringUtils.isBlank(parameter.getDefaultValue())) {
      return NullNode.getInstance();
    }

    return TextNode.valueOf(parameter.getDefaultValue());
  }
}
