/*
 * Follows the StubExtension folder-check preflight through the agent. First its id must appear in
 * the agent's preflight metadata and in bodies posted to the platform. Then a queued experiment
 * must report the preflight outcome in ExperimentPrepared before any ActionStarted, and a failing
 * preflight must end the experiment before its action. EXTENSION's free-space limit is shared by
 * all tests, so the failing test restores it in finally.
 */
package com.altatro.preflight;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.shared.connector.api.execution.ActionStarted;
import com.altatro.shared.connector.api.execution.ExperimentExecutionMessage;
import com.altatro.shared.connector.api.execution.ExperimentPreparationFailed;
import com.altatro.shared.connector.api.execution.ExperimentPrepared;
import com.altatro.shared.connector.api.execution.PreflightActionResult;
import com.altatro.shared.connector.api.execution.PreflightActionResult.PreflightActionOutcome;
import com.altatro.stubs.extension.StubExtension;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/** The stand-in extension's folder check, described to the platform and run before actions. */
class PreflightsWithStandInsTest extends AgentWithStandInsTest {
  private static final Duration WAIT = Duration.ofSeconds(90);

  @Test
  void preflightShowsAtTheAgentAndReachesThePlatform() {
    // untilAsserted retries the whole block until both checks pass in the same attempt or WAIT
    // runs out.
    await()
        .atMost(WAIT)
        .untilAsserted(
            () -> {
              JsonNode shown =
                  getJson("/preflights/metadata");
              assertThat(ids(shown)).contains(StubExtension.PREFLIGHT_ID);
              assertThat(PLATFORM.receivedBodies("/agent/preflight/actions"))
                  .anySatisfy(
                      b ->
                          assertThat(ids(b.path("preflightActions")))
                              .contains(StubExtension.PREFLIGHT_ID));
            });
  }

  @Test
  void experimentRunsThePreflightBeforeItsAction() throws IOException {
    // The target file is written before the experiment is queued, because StubExtension's action
    // rejects targets that are not existing regular files in its folder.
    Path file = Files.writeString(FOLDER.resolve("preflight-run.txt"), "start\n");
    long id = PLATFORM.queueExperiment(spec(file));

    assertThat(awaitEnd(id)).isEqualTo("COMPLETED");
    List<ExperimentExecutionMessage> messages = PLATFORM.messages(id);
    int prepared = indexOf(messages, ExperimentPrepared.class);
    // isNotNegative proves ExperimentPrepared was sent. A missing ActionStarted yields -1, which
    // fails the isLessThan check as well.
    assertThat(prepared).isNotNegative().isLessThan(indexOf(messages, ActionStarted.class));
    assertThat(((ExperimentPrepared) messages.get(prepared)).getPreflightActionResults())
        .singleElement()
        .extracting(PreflightActionResult::getResult)
        .isEqualTo(PreflightActionOutcome.COMPLETED);
    Files.delete(file);
  }

  @Test
  void failingPreflightFailsThePreparation() throws IOException {
    Path file = Files.writeString(FOLDER.resolve("preflight-fail.txt"), "start\n");
    // With Long.MAX_VALUE needed, free < minFreeBytes holds on any file store. The preflight
    // therefore stores a FAILED error whose detail reads "has N bytes free, M needed".
    EXTENSION.setMinFreeBytes(Long.MAX_VALUE);
    try {
      long id = PLATFORM.queueExperiment(spec(file));
      assertThat(awaitEnd(id)).isEqualTo("FAILED");
      List<ExperimentExecutionMessage> messages = PLATFORM.messages(id);
      assertThat(indexOf(messages, ActionStarted.class)).isNegative();
      ExperimentPreparationFailed failed =
          (ExperimentPreparationFailed)
              messages.get(indexOf(messages, ExperimentPreparationFailed.class));
      assertThat(failed.getPreflightActionResults())
          .singleElement()
          .satisfies(
              r -> {
                assertThat(r.getResult()).isEqualTo(PreflightActionOutcome.FAILED);
                assertThat(r.getDetail()).contains("bytes free");
              });
      // The file still holds only its first line, so the append action never ran.
      assertThat(Files.readString(file)).isEqualTo("start\n");
    } finally {
      // 1 << 20 is 1,048,576 bytes, StubExtension's own default, so later tests see the usual
      // check.
      EXTENSION.setMinFreeBytes(1 << 20);
      Files.delete(file);
    }
  }

  /** The folder check and a short append to the file, on the target the extension reports. */
  private static String spec(Path file) {
    // The file path serves as both the target name and its path attribute. The trailing backslash
    // of the text block drops the final newline before the target is embedded.
    String target =
        """
        {"type":"%s","name":"%s","attributes":[{"key":"altatro.extension","value":"%s"},
         {"key":"%s.path","value":"%s"}]}\
        """
            .formatted(
                StubExtension.FILE_TYPE, file, EXTENSION.baseUrl(), StubExtension.FILE_TYPE, file);
    // "1s" becomes 1000 ms in StubExtension, giving one batch at tick 0. linesPerSecond is
    // omitted, so prepare's asInt(1) default appends one line.
    return """
    {"preflightActions":[{"preflightActionId":"%s"}],
     "actions":[{"actionId":"%s","target":%s,"parameters":{"duration":"1s"}}]}\
    """
        .formatted(StubExtension.PREFLIGHT_ID, StubExtension.ACTION_ID, target);
  }

  private static String awaitEnd(long id) {
    // The state is read again after the wait, so the returned value is a fresh read that lies
    // outside CREATED and RUNNING.
    await().atMost(WAIT).until(() -> !Set.of("CREATED", "RUNNING").contains(PLATFORM.state(id)));
    return PLATFORM.state(id);
  }

  private static int indexOf(List<ExperimentExecutionMessage> messages, Class<?> type) {
    for (int i = 0; i < messages.size(); i++) {
      if (type.isInstance(messages.get(i))) {
        return i;
      }
    }
    return -1;
  }

  private static List<String> ids(JsonNode array) {
    // An element without an id gives an empty string through path().asText().
    return StreamSupport.stream(array.spliterator(), false)
        .map(n -> n.path("id").asText())
        .toList();
  }
}
