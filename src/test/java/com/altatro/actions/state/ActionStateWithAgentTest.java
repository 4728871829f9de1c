/*
 * Runs against the agent that AgentWithStandInsTest starts, using PLATFORM, FOLDER and STATE from
 * that base class. The first test queues an experiment that runs StubExtension's action for 3s on
 * a temporary file. It takes the execution id from the ActionStarted message, checks that the
 * state file and repository entry exist while the action runs, and that both are gone after
 * COMPLETED. The other two tests build DelegatingActionExecutionStateRepository directly: with a
 * null folder it keeps state in memory, and with a folder it writes JSON files and reports
 * missing, unreadable and unwritable state.
 */
package com.altatro.actions.state;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.actions.ActionExecutionStateRepository;
import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.shared.connector.api.execution.ActionStarted;
import com.altatro.stubs.extension.StubExtension;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The agent's action state store: the file store under ALTATRO_AGENT_STATE_PATH while an action
 * of the stand-in extension runs, and the in-memory fallback.
 */
class ActionStateWithAgentTest extends AgentWithStandInsTest {
  private static final Duration WAIT = Duration.ofSeconds(90);
  private static final ObjectMapper JSON = ConnectivityConfiguration.createObjectMapper();

  @Autowired ActionExecutionStateRepository repository;

  @Test
  void runningActionKeepsItsStateInTheStateFolderUntilItEnds() throws IOException {
    // Waits until a body posted to /agent/actions mentions the action id, so the action is
    // registered before the experiment refers to it.
    await().atMost(WAIT).until(() -> PLATFORM.receivedBodies("/agent/actions").stream()
        .anyMatch(b -> b.toString().contains(StubExtension.ACTION_ID)));
    // A unique file name avoids clashes between runs. The file's path serves as both the target
    // name and its "<FILE_TYPE>.path" attribute.
    Path file = Files.writeString(FOLDER.resolve("state-" + UUID.randomUUID() + ".txt"), "state\n");
    long id = PLATFORM.queueExperiment("""
        {"actions": [{"actionId": "%s", "parameters": {"duration": "3s"},
          "target": {"type": "%s", "name": "%s",
            "attributes": [{"key": "%s.path", "value": "%s"}]}}]}"""
        .formatted(StubExtension.ACTION_ID, StubExtension.FILE_TYPE, file, StubExtension.FILE_TYPE, file));

    // Polls the experiment's messages; the predicate ends the wait at the first ActionStarted and
    // yields its execution id.
    UUID run = await().atMost(WAIT).until(() -> PLATFORM.messages(id).stream()
        .filter(ActionStarted.class::isInstance).map(m -> ((ActionStarted) m).getActionTargetExecutionId())
        .findFirst().orElse(null), r -> r != null);
    // The store's layout is STATE/state/<actionId>/<executionId>.json.
    Path state = STATE.resolve("state").resolve(StubExtension.ACTION_ID).resolve(run + ".json");
    assertThat(state).exists();
    assertThat(repository.findAll(StubExtension.ACTION_ID)).contains(run);
    // The stored JSON wraps the action's state under "state", whose "file" holds the target path.
    assertThat(JSON.readTree(state.toFile()).path("state").path("file").asText()).isEqualTo(file.toString());

    await().atMost(WAIT).until(() -> PLATFORM.state(id).equals("COMPLETED"));
    assertThat(state).doesNotExist();
    assertThat(repository.findAll(StubExtension.ACTION_ID)).doesNotContain(run);
    Files.delete(file);
  }

  @Test
  void withoutAWritableFolderStateIsKeptInMemory() {
    // A null folder makes the store keep state in memory.
    var memory = new DelegatingActionExecutionStateRepository(null, JSON);
    UUID run = UUID.randomUUID();

    memory.save("memory-action", run, Map.of("pid", 42));
    assertThat(memory.findAll("memory-action")).containsExactly(run);
    assertThat(memory.load("memory-action", run, Map.class)).isEqualTo(Map.of("pid", 42));
    memory.delete("memory-action", run);
    assertThat(memory.findAll("memory-action")).isEmpty();
    // Loading a deleted state fails the same way as loading one that was never saved.
    assertThatThrownBy(() -> memory.load("memory-action", run, Map.class))
        .isInstanceOf(NoSuchElementException.class);
  }

  @Test
  void fileStoreReportsMissingUnreadableAndUnwritableState(@TempDir Path folder) throws IOException {
    var files = new DelegatingActionExecutionStateRepository(folder, JSON);
    UUID run = UUID.randomUUID();
    // Nothing has been written yet, so a missing file is reported as NoSuchElementException rather
    // than as a store error.
    assertThatThrownBy(() -> files.load("file-action", run, Map.class))
        .isInstanceOf(NoSuchElementException.class);

    Files.createDirectories(folder.resolve("file-action"));
    Files.writeString(folder.resolve("file-action").resolve(run + ".json"), "{not json");
    // findAll lists ids from the file names without reading the content, so the broken file is
    // still listed.
    assertThat(files.findAll("file-action")).containsExactly(run);
    assertThatThrownBy(() -> files.load("file-action", run, Map.class))
        .isInstanceOf(AttackExecutionStateRepositoryException.class);

    // A regular file takes the place where the action's folder would go, so save cannot create the
    // folder and fails with the store's exception.
    Files.writeString(folder.resolve("taken-by-a-file"), "");
    assertThatThrownBy(() -> files.save("taken-by-a-file", run, Map.of()))
        .isInstanceOf(AttackExecutionStateRepositoryException.class);
  }
}
