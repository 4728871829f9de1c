/*
 * Handles "string", "textarea" and "url" parameters: supplied values pass through unchanged, and
 * blank text is kept rather than replaced. The default is the declared default text.
 */
package com.altatro.actions.kit.parameters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.altatro.shared.connector.api.actions.Parameter;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StringParameterTranslator implements ParameterTranslator {
  /**
   * Password parameters inherit this behaviour through PasswordParameterTranslator.
   */
  public static final Set<String> PARAMETER_TYPES = Set.of("string", "textarea", "url");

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
    // A blank declared default gives JSON null, so an empty string never becomes the default.
    if (StringUtils.isBlank(parameter.getDefaultValue())) {
      return NullNode.getInstance();
    }

    return TextNode.valueOf(parameter.getDefaultValue());
  }
}
