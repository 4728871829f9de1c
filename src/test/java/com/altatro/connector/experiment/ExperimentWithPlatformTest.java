/*
 * Queues experiment executions on the shared PLATFORM and follows each one through the messages
 * exchanged and the state recorded. It also follows the logs, spans and liveness calls the agent
 * posts over HTTP. The cases cover a preparation that fails on an unknown action id and a run that
 * completes with its log line and final-message span delivered. A third covers an action kept
 * running while its liveness is checked on a shortened interval, then canceled. received and
 * logMessages pick the platform's recorded requests by an execution id query parameter.
 */
package com.altatro.connector.experiment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.shared.connector.api.execution.ActionCanceled;
import com.altatro.shared.connector.api.execution.ActionStarted;
import com.altatro.shared.connector.api.execution.EnrollAgent;
import com.altatro.shared.connector.api.execution.ExperimentExecutionMessage;
import com.altatro.shared.connector.api.execution.ExperimentPreparationFailed;
import com.altatro.shared.connector.api.execution.ExperimentPrepared;
import com.altatro.stubs.extension.StubExtension;
import com.altatro.stubs.platform.PlatformStub.Received;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Experiment executions queued on the platform stand-in, joined by the agent over RSocket. */
class ExperimentWithPlatformTest extends AgentWithStandInsTest {
  /**
   * Upper bound for each wait across a full execution.
   */
  private static final Duration LONG = Duration.ofSeconds(60);
  /**
   * Span name for the agent's handling of the final success message; uploaded spans are matched on
   * this text.
   */
  private static final String FINAL_MESSAGE_SPAN = "handle_message__ExperimentExecutionSuccessful";

  /**
   * The shared agent's check, injected so one case can shorten its interval and set it back.
   */
  @Autowired ExperimentLivenessCheck livenessCheck;

  @Test
  void unknownActionFailsThePreparation() {
    long id =
        PLATFORM.queueExperiment(
            """
            {"actions": [{"actionId": "com.example.unknown",
              "target": {"type": "host", "name": "h1", "attributes": []}}]}""");

    await().atMost(LONG).until(() -> PLATFORM.state(id).equals("FAILED"));
    // The agent enrolls first, and the last message names the action id that could not be found.
    assertThat(PLATFORM.messages(id)).first().isInstanceOf(EnrollAgent.class);
    assertThat(PLATFORM.messages(id))
        .last()
        .isInstanceOfSatisfying(
            ExperimentPreparationFailed.class,
            m -> assertThat(m.getReason()).contains("'com.example.unknown' not found"));
  }

  /** Ends with the platform's ExperimentExecutionSuccessful, which the agent logs and traces. */
  @Test
  void runsToThePlatformsFinalMessageAndSendsItsLogsAndSpans() {
    long id = PLATFORM.queueExperiment("{}");

    String successful = "Experiment execution '%d' successful.".formatted(id);
    // Waits for this execution's success line to reach /agent/logs, then expects the platform to
    // show COMPLETED.
    await().atMost(LONG).until(() -> logMessages(id).contains(successful));
    assertThat(PLATFORM.state(id)).isEqualTo("COMPLETED");
    // Only the first two messages are fixed, enroll then prepared; later ones are not checked.
    assertThat(PLATFORM.messages(id))
        .map(ExperimentExecutionMessage::getClass)
        .startsWith(EnrollAgent.class, ExperimentPrepared.class);
    // Spans may be posted after the log line, so they get a wait of their own.
    await()
        .atMost(LONG)
        .until(
            () ->
                received("/agent/experiment/spans", "experimentExecutionId", id).stream()
                    .anyMatch(r -> r.body().toString().contains(FINAL_MESSAGE_SPAN)));
  }

  @Test
  void checksLivenessWhileAnActionRuns() throws IOException {
    // The stand-in fills in the action's version from the agent's submit.
    await()
        .atMost(LONG)
        .until(
            () ->
                PLATFORM.receivedBodies("/agent/actions").stream()
                    .anyMatch(b -> b.toString().contains(StubExtension.ACTION_ID)));
    // A random name keeps this case's target file apart from any other file in FOLDER.
    String file = "liveness-" + UUID.randomUUID() + ".txt";
    Files.writeString(FOLDER.resolve(file), "liveness\n");
    // One second, so a liveness call arrives well within the wait below.
    livenessCheck.setInterval(Duration.ofSeconds(1));
    try {
      // The action is asked to run 60 seconds at one line per second against the file written
      // above, long enough to be seen running with a liveness call.
      long id =
          PLATFORM.queueExperiment(
              """
              {"actions": [{"actionId": "%s",
                "target": {"type": "%s", "name": "%s", "attributes": []},
                "parameters": {"duration": "60s", "linesPerSecond": 1}}]}"""
                  .formatted(StubExtension.ACTION_ID, StubExtension.FILE_TYPE, file));
      // Liveness calls for this execution arrive on this path.
      String liveness = "/agent/experiments/executions/%d/liveness".formatted(id);

      await()
          .atMost(LONG)
          .until(
              () ->
                  PLATFORM.messages(id).stream().anyMatch(ActionStarted.class::isInstance)
                      && !PLATFORM.received(liveness).isEmpty());
      assertThat(PLATFORM.state(id)).isEqualTo("RUNNING");

      // Canceled so the action does not outlive the test.
      PLATFORM.cancel(id);
      // Waits until the agent reports ActionCanceled, not just until the cancel has been queued.
      await()
          .atMost(LONG)
          .until(() -> PLATFORM.messages(id).stream().anyMatch(ActionCanceled.class::isInstance));
    } finally {
      // Set back even when a wait fails, since the check belongs to the shared agent used by later
      // cases.
      livenessCheck.setInterval(Duration.ofMinutes(5));
    }
  }

  /**
   * Keeps requests whose query lists the id under param; requests without that parameter get an
   * empty list and are dropped.
   */
  private static List<Received> received(String path, String param, long id) {
    return PLATFORM.received(path).stream()
        .filter(r -> r.query().getOrDefault(param, List.of()).contains(Long.toString(id)))
        .toList();
  }

  /**
   * Iterates the elements of each /agent/logs body and collects their message fields into one
   * list, in request order.
   */
  private static List<String> logMessages(long id) {
    return received("/agent/logs", "executionId", id).stream()
        .flatMap(r -> StreamSupport.stream(r.body().spliterator(), false))
        .map(e -> e.path("message").asText())
        .toList();
  }
}
