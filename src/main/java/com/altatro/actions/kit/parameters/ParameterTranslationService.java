package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.altatro.shared.connector.api.actions.Parameter;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.Nullable;

/**
 * Dispatches each configured parameter to the translator registered for its type,
 * case-insensitively.
 */
@Slf4j
public class ParameterTranslationService {
  private final Map<String, ParameterTranslator> parameterTranslators;
  private final ObjectMapper objectMapper;

  public ParameterTranslationService(List<ParameterTranslator> parameterTranslators, ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
    // Type names are lower-cased with Locale.ROOT so the match doesn't depend on the system
    // locale. Collectors.toMap throws IllegalStateException if two translators claim the same
    // lower-cased type, so type names must be unique across all translators.
    this.parameterTranslators = parameterTranslators
      .stream()
      .flatMap(translator -> translator.getParameterTypes()
        .stream()
        .map(type -> new TranslatorWithType(type.toLowerCase(Locale.ROOT), translator))
      )
      .collect(Collectors.toMap(TranslatorWithType::getType, TranslatorWithType::getTranslator));
  }

  @Value
  private static class TranslatorWithType {
    String type;
    ParameterTranslator translator;
  }

  /**
   * This method takes a {@link JsonNode} containing a set of configuration parameter values and a {@link List} of
   * {@link Parameter}s.
   * <p>
   * For each specified {@link Parameter} the corresponding value is retrieved from the incoming configuration. The
   * {@link Parameter#getType()} determines which {@link ParameterTranslator} is used for the given value.
   * <p>
   * If there is no value provided for a parameter, the default value of the specific type is used.
   * <p>
   * The result of the translation will be returned as a single {@link ObjectNode}
   *
   * @param incomingConfig the configuration containing the parameter values
   * @param parameters the parameters specifying how to interpret the incoming values
   * @return the translated parameters
   */
  public JsonNode translate(JsonNode incomingConfig, List<Parameter> parameters) {
    // Only the listed parameters are copied. Keys in incomingConfig that aren't listed are dropped
    // from the result.
    ObjectNode resultConfig = objectMapper.createObjectNode();

    for (Parameter parameter : parameters) {
      // A missing key gives a Java null from get, which the private translate treats like an
      // explicit JSON null.
      resultConfig.set(parameter.getName(), translate(incomingConfig.get(parameter.getName()), parameter));
    }

    return resultConfig;
  }

  private JsonNode translate(@Nullable JsonNode value, Parameter parameter) {
    // The lookup uses the same Locale.ROOT lower-casing as the map keys. A null type would throw
    // here.
    ParameterTranslator parameterTranslator = parameterTranslators.get(parameter.getType().toLowerCase(Locale.ROOT));

    if (parameterTranslator == null) {
      log.warn("Unknown parameter type {}. Cannot post-process the configuration value. Attack extension might experience unsupported configuration values for configuration property {}.", parameter.getType(), parameter.getName());
      // Unknown types pass through untranslated. This may be a Java null, which set stores as a
      // JSON null.
      return value;
    }

    // The null checks come before shouldUseDefaultValue, so translators only ever see a non-null,
    // non-NullNode value.
    if (value == null || value.isNull() || parameterTranslator.shouldUseDefaultValue(value)) {
      return parameterTranslator.getDefaultValue(parameter);
    }

    return parameterTranslator.translate(parameter, value);
  }
}
