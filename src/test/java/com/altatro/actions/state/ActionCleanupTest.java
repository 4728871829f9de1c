/*
 * Checks ActionCleanup against a file-based state store in a temporary folder. Each test first
 * saves states. start then builds a Spring context with the store, one Action bean with id
 * "cleanup-action" and ActionCleanup, refreshes it and closes it. StoppingAction records every
 * stop into the shared map stopped. The assertions then check which executions were stopped with
 * rollback, and which states remain in the store.
 */
package com.altatro.actions.state;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.actions.Action;
import com.altatro.actions.ActionExecutionStateRepository;
import com.altatro.actions.Kind;
import com.altatro.actions.TimeControl;
import com.altatro.connector.configuration.ConnectivityConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * At start, ActionCleanup stops and removes the executions of Action beans whose state a previous
 * run left in the store.
 */
class ActionCleanupTest {
  private static final String ACTION = "cleanup-action";

  /**
   * JUnit gives each test method a fresh empty folder, so no test sees another's saved states.
   */
  @TempDir Path folder;
  /**
   * Filled by StoppingAction.stop and keyed by execution id. JUnit creates a new test instance per
   * method, so the map starts empty in each test.
   */
  private final Map<UUID, String> stopped = new LinkedHashMap<>();

  @Test
  void stopsAndRemovesLeftoverExecutionsAtStart() {
    var store = new FileSystemActionExecutionStateRepository(folder, ConnectivityConfiguration.createObjectMapper());
    UUID first = UUID.randomUUID();
    UUID second = UUID.randomUUID();
    UUID ofOtherAction = UUID.randomUUID();
    store.save(ACTION, first, "first");
    store.save(ACTION, second, "second");
    store.save("not-an-action-bean", ofOtherAction, "other");

    // failFor is null, so it matches no id and no stop throws.
    start(store, new StoppingAction(null));

    // Each state is loaded back as the string that was saved, and stop receives rollback true,
    // which adds ", rolled back".
    assertThat(stopped)
        .containsOnly(Map.entry(first, "first, rolled back"), Map.entry(second, "second, rolled back"));
    assertThat(store.findAll(ACTION)).isEmpty();
    // State stored under an id that no Action bean has is neither stopped nor removed.
    assertThat(store.findAll("not-an-action-bean")).containsExactly(ofOtherAction);
  }

  @Test
  void failedStopStillRemovesTheStateWhileUnreadableStateStays() throws IOException {
    var store = new FileSystemActionExecutionStateRepository(folder, ConnectivityConfiguration.createObjectMapper());
    UUID failing = UUID.randomUUID();
    UUID unreadable = UUID.randomUUID();
    store.save(ACTION, failing, "failing");
    // Writes non-JSON text straight into the store's folder/<actionId>/<id>.json layout, so
    // findAll lists the file but loading it fails.
    Files.writeString(folder.resolve(ACTION).resolve(unreadable + ".json"), "{not json");

    start(store, new StoppingAction(failing));

    // The unreadable state never reaches stop. The failing one appears because stop records before
    // it throws.
    assertThat(stopped).containsOnlyKeys(failing);
    // The state of the execution whose stop threw is removed anyway; only the unreadable state
    // remains.
    assertThat(store.findAll(ACTION)).containsExactly(unreadable);
  }

  /** Starts a context the way the agent wires the cleanup: the store, the actions, the cleanup. */
  private static void start(ActionExecutionStateRepository store, Action<String, String> action) {
    // The assertions run after the context is closed, so the cleanup must have completed by the
    // time refresh and close return.
    try (var context = new AnnotationConfigApplicationContext()) {
      // Registers the test's own store instance, so the test inspects the same object that
      // ActionCleanup used.
      context.registerBean(ActionExecutionStateRepository.class, () -> store);
      context.registerBean("action", Action.class, () -> action);
      context.registerBean(ActionCleanup.class);
      context.refresh();
    }
  }

  /** Records each stop and its rollback flag; the stop of {@code failFor} throws after recording. */
  private class StoppingAction implements Action<String, String> {
    private final UUID failFor;

    StoppingAction(UUID failFor) {
      this.failFor = failFor;
    }

    @Override
    public void stop(UUID targetExecutionId, String state, boolean rollback) {
      // Records before the possible throw, so a failing stop still shows up in stopped.
      stopped.put(targetExecutionId, state + (rollback ? ", rolled back" : ""));
      if (targetExecutionId.equals(failFor)) {
        throw new IllegalStateException("stop failed");
      }
    }

    @Override
    public String getId() {
      return ACTION;
    }

    @Override
    public Class<String> getStateClass() {
      return String.class;
    }

    @Override
    public void start(StartOptions<String, String> options) {}

    @Override
    public void waitForEnd(UUID id, String state, Duration duration, Consumer<String> checkpoint) {}

    @Override
    public String getTargetType() {
      return null;
    }

    @Override
    public TimeControl getTimeControl() {
      return TimeControl.BY_ACTION;
    }

    @Override
    public Kind getKind() {
      return Kind.ATTACK;
    }

    @Override
    public Class<String> getConfigClass() {
      return String.class;
    }
  }
}
