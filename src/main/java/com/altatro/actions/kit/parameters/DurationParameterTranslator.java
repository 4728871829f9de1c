/*
 * Converts "duration" parameter values and defaults from text into a number of milliseconds, using
 * the injected ObjectMapper to read the text as a java.time.Duration. Blank supplied text is
 * replaced with the default. Text or a default that cannot be parsed raises an ExtensionException
 * that names the parameter.
 */
package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.altatro.extensions.common.exception.ExtensionException;
import com.altatro.shared.connector.api.actions.Parameter;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DurationParameterTranslator implements ParameterTranslator {
  public static final Set<String> PARAMETER_TYPES = Collections.singleton("duration");
  private final ObjectMapper objectMapper;

  public DurationParameterTranslator(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public Set<String> getParameterTypes() {
    return PARAMETER_TYPES;
  }

  @Override
  public JsonNode translate(Parameter parameter, JsonNode value) {
    try {
      // Wrapping the raw text in quotes makes it a JSON string literal, which the mapper then
      // deserializes as a Duration.
      Duration duration = objectMapper.readValue("\"" + value.textValue() + "\"", Duration.class);
      // toMillis drops any part below a millisecond.
      return LongNode.valueOf(duration.toMillis());
    } catch (JsonProcessingException e) {
      String message = "Failed to parse parameter value for parameter %s (%s) as duration. Got value: %s".formatted(parameter.getName(), parameter.getDescription(), value.textValue());
      throw new ExtensionException(message, e);
    }
  }

  @Override
  public boolean shouldUseDefaultValue(JsonNode value) {
    // textValue is null for nodes that are not text, so a number node also counts as blank and
    // falls back to the default.
    return StringUtils.isBlank(value.textValue());
  }

  @Override
  public JsonNode getDefaultValue(Parameter parameter) {
    if (StringUtils.isBlank(parameter.getDefaultValue())) {
      return NullNode.getInstance();
    }

    try {
      // The default is parsed the same way as supplied values, so both use one format.
      Duration duration = objectMapper.readValue("\"" + parameter.getDefaultValue() + "\"", Duration.class);
      return LongNode.valueOf(duration.toMillis());
    } catch (JsonProcessingException e) {
      String message = "Failed to parse default value for parameter %s (description: %s) as duration. Got default value: %s".formatted(parameter.getName(), parameter.getDescription(), parameter.getDefaultValue());
      throw new ExtensionException(message, e);
    }
  }
}
