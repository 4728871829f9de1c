/*
 * Checks "string[]", "string_array" and "stringarray" parameter values and builds their defaults.
 * A supplied value must already be a JSON array and is returned as is; otherwise an
 * ExtensionException names the parameter and the node type it received. The declared default is
 * JSON text that is parsed into a list of strings and turned back into an array node.
 */
package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.altatro.extensions.common.exception.ExtensionException;
import com.altatro.shared.connector.api.actions.Parameter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StringArrayParameterTranslator implements ParameterTranslator {
  public static final Set<String> PARAMETER_TYPES = new HashSet<>();

  static {
    PARAMETER_TYPES.add("string[]");
    PARAMETER_TYPES.add("string_array");
    PARAMETER_TYPES.add("stringarray");
  }

  private final ObjectMapper objectMapper;

  public StringArrayParameterTranslator(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public Set<String> getParameterTypes() {
    return PARAMETER_TYPES;
  }

  @Override
  public JsonNode translate(Parameter parameter, JsonNode value) {
    // The elements are not checked, so an array of numbers also passes.
    if (!value.isArray()) {
      String message = "Failed to interpret parameter value for parameter %s (%s) as string array. Got value: %s".formatted(parameter.getName(), parameter.getDescription(), value.getNodeType());
      throw new ExtensionException(message);
    }

    return value;
  }

  @Override
  public boolean shouldUseDefaultValue(JsonNode value) {
    return false;
  }

  @Override
  public JsonNode getDefaultValue(Parameter parameter) {
    if (StringUtils.isBlank(parameter.getDefaultValue())) {
      return NullNode.getInstance();
    }

    try {
      // The default must be a JSON array literal such as ["a","b"]; a bare word like a fails to
      // parse and raises an ExtensionException.
      List<String> defaultValue = objectMapper.readValue(parameter.getDefaultValue(), new TypeReference<>() {
      });
      // valueToTree turns the parsed list back into an array node.
      return objectMapper.valueToTree(defaultValue);
    } catch (JsonProcessingException e) {
      String message = "Failed to parse parameter value for parameter %s (%s) as string array. Got default value: %s".formatted(parameter.getName(), parameter.getDescription(), parameter.getDefaultValue());
      throw new ExtensionException(message, e);
    }
  }
}
