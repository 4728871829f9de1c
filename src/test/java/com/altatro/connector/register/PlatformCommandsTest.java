package com.altatro.connector.register;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.altatro.AgentWithStandInsTest;
import com.altatro.shared.connector.api.discovery.TargetId;
import com.altatro.shared.connector.api.register.Command;
import com.altatro.shared.connector.api.register.command.ChangeLogLevelCommand;
import com.altatro.shared.connector.api.register.command.ResubmitAllTargetsCommand;
import com.altatro.shared.connector.api.register.command.ResubmitPreflightCommand;
import com.altatro.shared.connector.api.register.command.ResubmitTargetEnrichmentRulesCommand;
import com.altatro.shared.connector.api.register.command.ResubmitTargetTypesCommand;
import com.altatro.shared.connector.api.register.command.ResubmitTargetsCommand;
import com.altatro.shared.connector.api.register.command.SendLogCommand;
import com.altatro.stubs.extension.StubExtension;
import com.altatro.stubs.platform.PlatformStub.Received;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.slf4j.LoggerFactory;

/**
 * Each command the platform sends with a registration response, seen at its service's effect.
 * ResubmitActions, ResubmitAdvice and the target acknowledge are shown with their areas' tests.
 */
class PlatformCommandsTest extends AgentWithStandInsTest {
  private static final Duration LONG = Duration.ofSeconds(60);
  private static final String TARGETS = "/agent/targets";

  @Test
  void changeLogLevelSetsTheLevelAndTheMetadataReportsIt() {
    String logger = "com.altatro.test.commands";
    // Queued commands ride along with a later registration response, so every effect below is
    // awaited, not expected at once.
    PLATFORM.queueCommand(new ChangeLogLevelCommand(logger, "TRACE"));

    // Passes once any metadata post has a logLevel text containing
    // "com.altatro.test.commands=TRACE".
    await()
        .atMost(LONG)
        .until(
            () ->
                PLATFORM.receivedBodies("/agent/meta").stream()
                    .anyMatch(m -> m.path("logLevel").asText().contains(logger + "=TRACE")));
    assertThat(((Logger) LoggerFactory.getLogger(logger)).getLevel()).isEqualTo(Level.TRACE);
  }

  @Test
  void sendLogStreamsTheAgentLogOverRSocket() {
    // The random UUID makes the marker unique, so a line from another run cannot match; it is
    // logged before the command is queued.
    String marker = "log line for the platform " + UUID.randomUUID();
    LoggerFactory.getLogger(PlatformCommandsTest.class).info(marker);
    PLATFORM.queueCommand(new SendLogCommand(PLATFORM.rsocketUri()));

    await()
        .atMost(LONG)
        .until(() -> PLATFORM.logLines().stream().anyMatch(l -> l.contains(marker)));
  }

  static Stream<Arguments> descriptionResubmits() {
    return Stream.of(
        arguments(new ResubmitTargetTypesCommand(), "/agent/targets/types"),
        arguments(new ResubmitTargetEnrichmentRulesCommand(), "/agent/targets/enrichment-rules"),
        arguments(new ResubmitPreflightCommand(), "/agent/preflight/actions"));
  }

  @ParameterizedTest
  @MethodSource
  void descriptionResubmits(Command command, String path) {
    // Counting first means posts made before the command cannot satisfy the wait below.
    int before = PLATFORM.received(path).size();
    PLATFORM.queueCommand(command);

    await().atMost(LONG).until(() -> PLATFORM.received(path).size() > before);
  }

  @Test
  void resubmitAllTargetsSendsAFullReset() {
    int before = PLATFORM.received(TARGETS).size();
    PLATFORM.queueCommand(new ResubmitAllTargetsCommand());

    // A full reset shows as a submit carrying deleteBefore.
    await()
        .atMost(LONG)
        .until(() -> submitsSince(before).anyMatch(b -> b.hasNonNull("deleteBefore")));
  }

  @Test
  void resubmitTargetsSendsTheNamedTargetAgain() {
    String first = FOLDER.resolve("first.txt").toString();
    // Once no submit came for 5 s, the stand-in's acknowledge of the last one has reached the
    // agent, which sends a diff only then.
    await()
        .atMost(Duration.ofSeconds(120))
        .until(
            () ->
                submitsSince(0).anyMatch(b -> names(b).contains(first))
                    && PLATFORM.received(TARGETS).getLast().time()
                        .isBefore(Instant.now().minusSeconds(5)));
    // Taken only after the quiet period, so the resubmit is looked for among later posts.
    int before = PLATFORM.received(TARGETS).size();
    PLATFORM.queueCommand(
        new ResubmitTargetsCommand(List.of(new TargetId(StubExtension.FILE_TYPE, first))));

    // The resubmit must come as a diff (it has a predecessorId) that names first.txt again.
    await()
        .atMost(LONG)
        .until(
            () ->
                submitsSince(before)
                    .anyMatch(b -> b.hasNonNull("predecessorId") && names(b).contains(first)));
  }

  /**
   * index is a size read earlier, so the sublist holds only the submits recorded since then.
   */
  private static Stream<JsonNode> submitsSince(int index) {
    List<Received> submits = PLATFORM.received(TARGETS);
    return submits.subList(index, submits.size()).stream().map(Received::body);
  }

  /**
   * A body without "targets" gives a missing node, which iterates as empty and yields an empty
   * list.
   */
  private static List<String> names(JsonNode body) {
    return StreamSupport.stream(body.path("targets").spliterator(), false)
        .map(t -> t.path("name").asText())
        .toList();
  }
}
