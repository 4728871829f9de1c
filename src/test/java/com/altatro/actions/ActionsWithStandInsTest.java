/*
 * End-to-end tests of the stub extension's single action, run through the shared running agent.
 * They cover its metadata on /actions/metadata and its submission to the platform. They also run
 * full experiments, queued on the platform stub, against files the agent discovers in the shared
 * folder. Each experiment test writes its own file and waits through `discovered` until the agent
 * lists that file as a target. It then builds a spec from the target, queues it, and reads the
 * outcome back from the stub's state, messages and recorded requests. Each test uses its own file
 * name, so runs against the shared folder and agent do not mix.
 */
package com.altatro.actions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.shared.connector.api.execution.ActionCanceled;
import com.altatro.shared.connector.api.execution.ActionCompleted;
import com.altatro.shared.connector.api.execution.ActionFailed;
import com.altatro.shared.connector.api.execution.ActionStarted;
import com.altatro.shared.connector.api.execution.ExperimentExecutionMessage;
import com.altatro.shared.connector.api.register.command.ResubmitActionsCommand;
import com.altatro.stubs.extension.StubExtension;
import com.altatro.stubs.platform.PlatformStub.Received;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The stand-in extension's action, described to the platform and run in its experiments. */
class ActionsWithStandInsTest extends AgentWithStandInsTest {
  /**
   * One generous upper bound for every await, since discovery, registration and execution run on
   * the agent's own schedules.
   */
  private static final Duration WAIT = Duration.ofSeconds(90);
  private static final ObjectMapper JSON = new ObjectMapper();

  @Test
  void descriptionShowsReachesThePlatformAndIsResentOnCommand() {
    await()
        .atMost(WAIT)
        .untilAsserted(
            () -> {
              // Kept inside untilAsserted because the agent may not have loaded the extension's
              // action yet.
              assertThat(getJson("/actions/metadata"))
                  .anySatisfy(
                      action -> {
                        assertThat(action.path("id").asText()).isEqualTo(StubExtension.ACTION_ID);
                        assertThat(action.path("kind").asText()).isEqualTo("ATTACK");
                        // containsExactly also fixes the order of the three parameters.
                        assertThat(
                                stream(action.path("parameters")).map(p -> p.path("name").asText()))
                            .containsExactly("duration", "linesPerSecond", "content");
                      });
              // A nonzero count shows that at least one submission already listed this action.
              assertThat(sentActions()).isNotZero();
            });
    // The count before queuing is the baseline; any later post listing the action shows the
    // resubmit command was acted on.
    long before = sentActions();
    PLATFORM.queueCommand(new ResubmitActionsCommand());
    await().atMost(WAIT).until(() -> sentActions() > before);
  }

  @Test
  void experimentRunsTheActionOnADiscoveredTargetWithAFileFromThePlatform() throws IOException {
    // Starts with one line, so the appended content can be checked as following it.
    Path file = Files.writeString(FOLDER.resolve("action-run.txt"), "start\n");
    // Served by the platform stub under /agent/files; the action's content parameter names this
    // file.
    Files.writeString(PLATFORM_FILES.resolve("action-lines.txt"), "line from the platform\n");
    // The 2 s run reads its lines from the platform file named in `content`.
    long id =
        PLATFORM.queueExperiment(
            spec(discovered(file), "{\"duration\":\"2s\",\"content\":\"action-lines.txt\"}"));

    assertThat(awaitEnd(id)).isEqualTo("COMPLETED");
    // `only` asserts exactly one ActionCompleted message. The returned action target execution id
    // keys the logs, metrics and artifact checked below.
    UUID run = only(id, ActionCompleted.class).getActionTargetExecutionId();
    assertThat(PLATFORM.received("/agent/files/action-lines.txt")).isNotEmpty();
    // startsWith rather than equals, because the appends repeat while the action runs.
    assertThat(Files.readString(file)).startsWith("start\nline from the platform\n");
    // Logs, metrics and the artifact may arrive after the COMPLETED state, so they are awaited on
    // their own.
    await()
        .atMost(WAIT)
        .untilAsserted(
            () -> {
              // No linesPerSecond was given, so the prepare log reports one line per second.
              assertThat(bodies("/agent/logs", "id", run).map(m -> m.path("message").asText()))
                  .anyMatch(
                      m ->
                          m.startsWith("Prepared to append 1 line(s) per second to action-run.txt"))
                  .anyMatch(m -> m.startsWith("Appending to action-run.txt stopped"));
              assertThat(
                      bodies("/agent/metrics", "actionExecutionId", run)
                          .map(m -> m.path("labels").path("__name__").asText()))
                  .contains("stub_file_size_bytes", "stub_file_lines_appended_total");
              // The artifact path embeds the experiment id and the run UUID, for example
              // /agent/artifacts/7/<run>/appended-lines.txt. singleElement requires exactly one
              // upload.
              assertThat(
                      PLATFORM.received(
                          "/agent/artifacts/%d/%s/appended-lines.txt".formatted(id, run)))
                  .singleElement()
                  .extracting(Received::text)
                  .asString()
                  .contains("line from the platform");
            });
    // Deleted so the file does not stay in the folder shared with the other tests.
    Files.delete(file);
  }

  @Test
  void prepareRequestCarriesTranslatedParametersAndRestrictedEndpoints() throws IOException {
    Path file = Files.writeString(FOLDER.resolve("action-prepare.txt"), "start\n");
    // linesPerSecond is sent as a string and "unknown" is not a declared parameter; the prepare
    // request below checks how both are handled.
    long id =
        PLATFORM.queueExperiment(
            spec(
                discovered(file),
                "{\"duration\":\"1s\",\"linesPerSecond\":\"3\",\"unknown\":\"x\"}"));
    assertThat(awaitEnd(id)).isEqualTo("COMPLETED");

    // Picks this experiment's prepare call, since the extension stub records calls from every
    // test.
    JsonNode prepare =
        EXTENSION.prepareRequests().stream()
            .filter(r -> r.path("executionContext").path("executionId").asLong() == id)
            .findFirst()
            .orElseThrow();
    JsonNode config = prepare.path("config");
    // The "1s" string must arrive as the number 1000, that is, in milliseconds.
    assertThat(config.path("duration").isNumber()).isTrue();
    assertThat(config.path("duration").asLong()).isEqualTo(1000);
    // The string "3" must arrive converted to the number 3.
    assertThat(config.path("linesPerSecond").isNumber()).isTrue();
    assertThat(config.path("linesPerSecond").asInt()).isEqualTo(3);
    // Undeclared parameters are dropped rather than passed through.
    assertThat(config.has("unknown")).isFalse();
    assertThat(prepare.path("target").path("name").asText()).isEqualTo(file.toString());
    // Attributes arrive keyed by name with array values; the FILE_TYPE + ".path" key holds the
    // file path as its first element.
    assertThat(
            prepare
                .path("target")
                .path("attributes")
                .path(StubExtension.FILE_TYPE + ".path")
                .path(0)
                .asText())
        .isEqualTo(file.toString());
    int port =
        Integer.parseInt(EXTENSION.baseUrl().substring(EXTENSION.baseUrl().lastIndexOf(':') + 1));
    // The extension's own address must appear as a restricted endpoint named Extension, covering a
    // single host and a single port.
    assertThat(stream(prepare.path("executionContext").path("restrictedEndpoints")))
        .anySatisfy(
            e -> {
              assertThat(e.path("name").asText()).isEqualTo("Extension");
              assertThat(e.path("cidr").asText()).isEqualTo("127.0.0.1/32");
              assertThat(e.path("portMin").asInt()).isEqualTo(port);
              assertThat(e.path("portMax").asInt()).isEqualTo(port);
            });
    Files.delete(file);
  }

  @Test
  void actionWhoseTargetFileIsRemovedIsReportedFailed() throws IOException {
    Path file = Files.writeString(FOLDER.resolve("action-gone.txt"), "start\n");
    // A 30 s run is long enough that the action is still running when its file is deleted.
    long id = PLATFORM.queueExperiment(spec(discovered(file), "{\"duration\":\"30s\"}"));
    // The file is deleted only after ActionStarted, so the failure comes from a running action and
    // not from preparation.
    await().atMost(WAIT).until(() -> !of(id, ActionStarted.class).isEmpty());
    Files.delete(file);

    assertThat(awaitEnd(id)).isEqualTo("FAILED");
    ActionFailed failed = only(id, ActionFailed.class);
    assertThat(failed.getMessage()).contains("Target file is gone");
    assertThat(failed.getDetail()).contains(file.toString());
  }

  @Test
  void canceledExperimentStopsTheAction() throws IOException {
    Path file = Files.writeString(FOLDER.resolve("action-cancel.txt"), "start\n");
    // A 60 s run, so only the cancel can end it within the test.
    long id = PLATFORM.queueExperiment(spec(discovered(file), "{\"duration\":\"60s\"}"));
    // Waiting for the first append proves the action is writing before the cancel is sent.
    await().atMost(WAIT).until(() -> Files.size(file) > "start\n".length());

    assertThat(PLATFORM.cancel(id)).isTrue();
    // ActionCanceled must be reported for the experiment before the file is checked.
    await().atMost(WAIT).until(() -> !of(id, ActionCanceled.class).isEmpty());
    long size = Files.size(file);
    // The size must stay unchanged for a full 3 s, within 5 s overall, which shows appending
    // stopped after the cancel.
    await()
        .during(Duration.ofSeconds(3))
        .atMost(Duration.ofSeconds(5))
        .until(() -> Files.size(file) == size);
    Files.delete(file);
  }

  /** Waits for the agent to discover the file and returns the target it lists for it. */
  private JsonNode discovered(Path file) {
    // Polls /discovery/targets until a target named by the file's full path appears. until with a
    // predicate returns that last polled value, the target node.
    return await()
        .atMost(WAIT)
        .until(
            () ->
                stream(getJson("/discovery/targets"))
                    .filter(t -> t.path("name").asText().equals(file.toString()))
                    .findFirst()
                    .orElse(null),
            t -> t != null);
  }

  /** An experiment spec for the platform stand-in: the action on the target, with parameters. */
  private static String spec(JsonNode discovered, String parameters) throws IOException {
    // The spec holds one action with actionId, a target with type, name and a flat list of
    // key/value attributes, and parameters parsed from the JSON string.
    ObjectNode spec = JSON.createObjectNode();
    ObjectNode action =
        spec.putArray("actions").addObject().put("actionId", StubExtension.ACTION_ID);
    ObjectNode target =
        action
            .putObject("target")
            .put("type", discovered.path("type").asText())
            .put("name", discovered.path("name").asText());
    ArrayNode attributes = target.putArray("attributes");
    // Each discovered key maps to an array, and every array element becomes its own pair; for
    // example, {"a":["x","y"]} becomes two entries with key a.
    discovered
        .path("attributes")
        .fields()
        .forEachRemaining(
            e ->
                e.getValue()
                    .forEach(
                        v ->
                            attributes
                                .addObject()
                                .put("key", e.getKey())
                                .put("value", v.asText())));
    // Throws IOException if the parameters text is not valid JSON.
    action.set("parameters", JSON.readTree(parameters));
    return spec.toString();
  }

  private static String awaitEnd(long id) {
    // Any state other than CREATED or RUNNING ends the wait, so FAILED ends it as well as
    // COMPLETED.
    await().atMost(WAIT).until(() -> !Set.of("CREATED", "RUNNING").contains(PLATFORM.state(id)));
    return PLATFORM.state(id);
  }

  private static <T extends ExperimentExecutionMessage> List<T> of(long id, Class<T> type) {
    // Filters this experiment's messages by class and casts them, keeping their order.
    return PLATFORM.messages(id).stream().filter(type::isInstance).map(type::cast).toList();
  }

  private static <T extends ExperimentExecutionMessage> T only(long id, Class<T> type) {
    // Fails the test unless exactly one message of that type arrived.
    assertThat(of(id, type)).hasSize(1);
    return of(id, type).getFirst();
  }

  /** The elements of the JSON arrays posted to the path for this action execution. */
  private static Stream<JsonNode> bodies(String path, String queryKey, UUID run) {
    // Keeps requests whose query values for queryKey include the run UUID, then flattens each body
    // array into its elements.
    return PLATFORM.received(path).stream()
        .filter(r -> r.query().getOrDefault(queryKey, List.of()).contains(run.toString()))
        .flatMap(r -> stream(r.body()));
  }

  /**
   * Counts request bodies, not actions: each /agent/actions post that lists this action counts
   * once.
   */
  private static long sentActions() {
    return PLATFORM.receivedBodies("/agent/actions").stream()
        .filter(
            b ->
                stream(b.path("actions"))
                    .anyMatch(a -> a.path("id").asText().equals(StubExtension.ACTION_ID)))
        .count();
  }


}
