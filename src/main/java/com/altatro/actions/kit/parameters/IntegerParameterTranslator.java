/*
 * Turns "integer" and "stressng-workers" values into JSON numbers: text is parsed as a double,
 * other nodes pass through, and the declared default text is parsed the same way. A bad supplied
 * value is only logged, but a bad default raises an ExtensionException.
 */
package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.altatro.extensions.common.exception.ExtensionException;
import com.altatro.shared.connector.api.actions.Parameter;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class IntegerParameterTranslator implements ParameterTranslator {
  /**
   * Percentage values reuse this logic through PercentageParameterTranslator, which registers its
   * own type set.
   */
  public static final Set<String> PARAMETER_TYPES = Set.of("integer", "stressng-workers");

  @Override
  public Set<String> getParameterTypes() {
    return PARAMETER_TYPES;
  }

  @Override
  public JsonNode translate(Parameter parameter, JsonNode value) {
    if (value.isTextual()) {
      try {
        // Parsing as a double means "3" becomes 3.0 and "2.5" is kept as it is, not rounded.
        return DoubleNode.valueOf(Double.parseDouble(value.asText()));
      } catch (NumberFormatException e) {
        log.warn("Failed to parse value for parameter %s (%s) as number. Got value: %s".formatted(parameter.getName(), parameter.getDescription(), value.asText()));
        // unparsable text is passed on unchanged
        return value;
      }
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
      // Double.parseDouble ignores surrounding whitespace, so a default of " 5 " gives 5.0.
      return DoubleNode.valueOf(Double.parseDouble(parameter.getDefaultValue()));
    } catch (NumberFormatException e) {
      String message = "Failed to parse default value for parameter %s (%s) as number. Got default value: %s".formatted(parameter.getName(), parameter.getDescription(), parameter.getDefaultValue());
      throw new ExtensionException(message);
    }
  }
}
