package com.altatro.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.stubs.extension.StubExtension;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The stand-in extension's folder, discovered by the agent and submitted to the platform. */
class DiscoveryWithStandInsTest extends AgentWithStandInsTest {
  private static final Duration WAIT = Duration.ofSeconds(90);

  @Test
  void filesBecomeTargetsAndReachThePlatformAsResetThenAcknowledgedDiffs() throws IOException {
    String first = FOLDER.resolve("first.txt").toString();
    await()
        .atMost(WAIT)
        .untilAsserted(
            () -> {
              // While first.txt is not yet listed, find returns a missing node, so the assertions
              // fail and untilAsserted tries again.
              JsonNode attributes = find(getJson("/discovery/targets"), first).path("attributes");
              assertThat(attributes.path("target.type").path(0).asText())
                  .isEqualTo(StubExtension.FILE_TYPE);
              assertThat(attributes.path("altatro.label").path(0).asText()).isEqualTo("first.txt");
              assertThat(attributes.path("altatro.extension").path(0).asText())
                  .isEqualTo(EXTENSION.baseUrl());
              assertThat(attributes.path("agent.hostname").path(0).asText()).isNotBlank();
              // Stats per target type must report at least one file target.
              assertThat(getJson("/discovery/targets/stats").path(StubExtension.FILE_TYPE).asInt())
                  .isPositive();
            });
    assertThat(submits().getFirst().hasNonNull("deleteBefore"))
        .as("first submit is a reset")
        .isTrue();

    Path file = FOLDER.resolve("discovery-test.txt");
    Files.writeString(file, "one\n");
    // Each step waits for the matching kind before the next file change, so the three submits come
    // in this order.
    awaitSubmitted(file, "snapshot");
    Files.writeString(file, "one\ntwo\n");
    awaitSubmitted(file, "diff");
    Files.delete(file);
    awaitSubmitted(file, "tombstone");

    // The platform stand-in answers 202 (an acknowledge will follow), so each diff after the first
    // submit is sent only once the agent has taken the acknowledge of the one before it.
    List<JsonNode> submits = submits();
    // Starts at 1 to compare each submit with the one before it; resets are skipped because they
    // start a new chain.
    for (int i = 1; i < submits.size(); i++) {
      if (!submits.get(i).hasNonNull("deleteBefore")) {
        assertThat(submits.get(i).path("predecessorId").asText())
            .isEqualTo(submits.get(i - 1).path("id").asText());
      }
    }
  }

  @Test
  void typesAttributesAndEnrichmentRulesReachThePlatformAndShowAtTheAgent() {
    // The rule id is the folder type followed by "-to-file".
    String rule = StubExtension.FOLDER_TYPE + "-to-file";
    await()
        .atMost(WAIT)
        .untilAsserted(
            () -> {
              assertThat(ids(getJson("/targetType/description"), "id"))
                  .contains(StubExtension.FILE_TYPE);
              assertThat(ids(getJson("/targetEnrichment/rules"), "id")).contains(rule);
              assertThat(sent("/agent/targets/types", "targetTypes", "id"))
                  .contains(StubExtension.FILE_TYPE);
              assertThat(sent("/agent/targets/enrichment-rules", "rules", "id")).contains(rule);
              assertThat(sent("/agent/targets/attributes", "attributes", "attribute"))
                  .contains(StubExtension.FILE_TYPE + ".name", StubExtension.FILE_TYPE + ".size");
            });
    // Read once, after the wait above has shown the extension is registered.
    JsonNode connections = getJson("/extension/connections");
    // Other tests of the shared agent may register extensions of their own meanwhile.
    assertThat(stream(connections).filter(c -> c.path("url").asText().equals(EXTENSION.baseUrl())))
        .singleElement()
        .satisfies(c -> assertThat(c.path("method").asText()).isEqualTo("GET"));
  }


  /**
   * Missing-node fallback: a caller's path lookups then yield empty values instead of throwing.
   */
  private static JsonNode find(JsonNode targets, String name) {
    return stream(targets)
        .filter(t -> t.path("name").asText().equals(name))
        .findFirst()
        .orElse(MissingNode.getInstance());
  }

  private static List<String> ids(JsonNode array, String field) {
    return stream(array).map(n -> n.path(field).asText()).toList();
  }

  /**
   * Collects the field from the items of every body posted to the path, in order received.
   */
  private static List<String> sent(String path, String items, String field) {
    return PLATFORM.receivedBodies(path).stream()
        .flatMap(b -> ids(b.path(items), field).stream())
        .toList();
  }

  private static List<JsonNode> submits() {
    return PLATFORM.receivedBodies("/agent/targets");
  }

  /**
   * Passes once any submit holds a target with this file's full path as name and the given kind.
   */
  private static void awaitSubmitted(Path file, String kind) {
    await()
        .atMost(WAIT)
        .until(
            () ->
                submits().stream()
                    .flatMap(s -> stream(s.path("targets")))
                    .anyMatch(
                        t ->
                            t.path("name").asText().equals(file.toString())
                                && t.path("kind").asText().equals(kind)));
  }

}
