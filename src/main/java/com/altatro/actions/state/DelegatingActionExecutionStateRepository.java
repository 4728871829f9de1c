/*
 * Chooses a storage backend once, at construction. It uses a filesystem repository rooted at the
 * first candidate directory that can be created. If neither candidate can be created, it falls
 * back to an in-memory repository. All four operations forward unchanged to the chosen delegate.
 */
package com.altatro.actions.state;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.actions.ActionExecutionStateRepository;
import com.altatro.common.AgentUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DelegatingActionExecutionStateRepository implements ActionExecutionStateRepository {
  /**
   * The candidates are tried in this order: the value of the ALTATRO_AGENT_STATE_PATH parameter
   * plus "/state", then the java.io.tmpdir value plus "/altatro-agent/state". Both strings are
   * built once, when the class loads.
   */
  private static final String[] DEFAULT_PATHS = {
    AgentUtils.getConfigParam("ALTATRO_AGENT_STATE_PATH", "/var/lib/altatro-agent") + "/state",
    AgentUtils.getConfigParam("java.io.tmpdir", "/tmp") + "/altatro-agent/state"
  };

  private final ActionExecutionStateRepository delegate;

  public DelegatingActionExecutionStateRepository(ObjectMapper objectMapper) {
    this(getPath(), objectMapper);
  }

  /**
   * Package-private so a path can be supplied directly. A null path selects the in-memory backend.
   */
  DelegatingActionExecutionStateRepository(Path path, ObjectMapper objectMapper) {
    if (path != null) {
      this.delegate = new FileSystemActionExecutionStateRepository(path, objectMapper);
    } else {
      log.warn(
          "No valid path for state found. Using in memory state. Manual cleanup may be required when agent stops unexpectedly.");
      // In-memory state is gone after a restart, so startup cleanup finds nothing to stop for
      // executions that were left running.
      this.delegate = new InMemoryActionExecutionStateRepository(objectMapper);
    }
  }

  private static Path getPath() {
    for (String path : DEFAULT_PATHS) {
      try {
        // createDirectories also succeeds when the directory already exists, so the first usable
        // candidate wins. An IOException moves on to the next candidate.
        return Files.createDirectories(Path.of(path));
      } catch (IOException e) {
        // try the next path
      }
    }
    // A null result tells the constructor to fall back to in-memory storage.
    return null;
  }

  @Override
  public <T> void save(String actionId, UUID targetExecutionId, T state) {
    delegate.save(actionId, targetExecutionId, state);
  }

  @Override
  public <T> T load(String actionId, UUID targetExecutionId, Class<T> clazz) {
    return delegate.load(actionId, targetExecutionId, clazz);
  }

  @Override
  public void delete(String actionId, UUID targetExecutionId) {
    delegate.delete(actionId, targetExecutionId);
  }

  @Override
  public List<UUID> findAll(String actionId) {
    return delegate.findAll(actionId);
  }
}
