/*
 * Checks DurationParameterTranslator through ParameterTranslationService. The config value of a
 * "Duration" parameter is read in ISO-8601 or short form and comes back as milliseconds. A blank
 * value falls back to the parameter's default. A value that cannot be parsed fails with an
 * ExtensionException that names the parameter and wraps Jackson's parse error.
 */
package com.altatro.actions.kit.parameters;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.extensions.common.exception.ExtensionException;
import com.altatro.shared.connector.api.actions.Parameter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class DurationParameterTranslatorTest {
  private final ObjectMapper mapper = ConnectivityConfiguration.createObjectMapper();
  private final ParameterTranslationService service =
      new ParameterTranslationService(List.of(new DurationParameterTranslator(mapper)), mapper);

  @Test
  void readsIsoAndShortFormAsMillisAndBlankAsDefault() {
    // PT1.5S is 1.5 s, which is 1500 ms; "10s" is 10 000 ms; a blank value uses the default "5m",
    // which is 5 × 60 × 1000 = 300 000 ms.
    assertThat(translate("PT1.5S")).isEqualTo(1500L);
    assertThat(translate("10s")).isEqualTo(10_000L);
    assertThat(translate(" ")).isEqualTo(300_000L);
  }

  @Test
  void badValueIsAnExtensionError() {
    // The cause must be a JsonProcessingException, so the parse failure surfaces wrapped rather
    // than as a raw Jackson exception.
    assertThatThrownBy(() -> translate("soon"))
        .isInstanceOf(ExtensionException.class)
        .hasMessageContaining("waitTime")
        .hasCauseInstanceOf(JsonProcessingException.class);
  }

  /**
   * Uses a single parameter "waitTime" of type Duration with default "5m". The config holds the
   * value as a string, and the translated node is read back as a long.
   */
  private long translate(String value) {
    Parameter parameter = new Parameter();
    parameter.setName("waitTime");
    parameter.setType("Duration");
    parameter.setDefaultValue("5m");
    JsonNode config = mapper.createObjectNode().put("waitTime", value);
    return service.translate(config, List.of(parameter)).get("waitTime").longValue();
  }
}
