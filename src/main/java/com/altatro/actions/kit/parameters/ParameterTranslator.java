package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.databind.JsonNode;
import com.altatro.shared.connector.api.actions.Parameter;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

/**
 * Interface for performing conversions based on parameter configuration and values.
 */
public interface ParameterTranslator {
  /**
   * Returns the type names this translator handles. They are matched case-insensitively and must
   * not overlap with another translator's types.
   */
  Set<String> getParameterTypes();

  /**
   * This method translates a given value to the correct type based on the {@link Parameter} definition.
   * @param parameter specifies the expected value type and provides some other useful properties like min/max, default, options, etc.
   * @param value the value that should be translated. Any value
   * @return the translated value as a JsonNode
   */
  @NotNull
  JsonNode translate(Parameter parameter, @NotNull JsonNode value);

  /**
   * Determines if {@link #getDefaultValue(Parameter)} should be used instead of {@link #translate(Parameter, JsonNode)} based on the provided value
   * @param value the value that should be translated
   * @return true, if the default value should be used, false if {@link #translate(Parameter, JsonNode)} should be used
   */
  boolean shouldUseDefaultValue(@NotNull JsonNode value);

  /**
   * Provides the default value for the specified {@code parameter}
   * @param parameter specifies the expected value type and provides some other useful properties like min/max, default, options, etc.
   * @return the default value as a JsonNode
   */
  @NotNull
  JsonNode getDefaultValue(Parameter parameter);
}
