package com.altatro.discovery;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** As shown by GET /discovery/targets: each attribute key is a field of "attributes". */
class TargetJsonTest {

  @Test
  void attributesAreOneObjectOfValueLists() {
    // A dotted key, so the output shows whether it stays one flat field name.
    Target target = new Target(Target.TYPE_HOST, "h1");
    target.addAttribute("host.hostname", "h1");

    JsonNode json = ConnectivityConfiguration.createObjectMapper().valueToTree(target);

    // The dotted key stays a single field rather than a nested object, and its value is a list
    // even for one entry.
    assertThat(json.get("attributes").toString()).isEqualTo("{\"host.hostname\":[\"h1\"]}");
  }
}
