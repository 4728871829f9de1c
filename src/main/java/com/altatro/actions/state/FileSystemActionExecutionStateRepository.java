/*
 * Persists each execution's state as a JSON file at basePath/<actionId>/<executionId>.json, using
 * Jackson for the conversion. Save, load and delete all build the file name with resolvePath.
 * findAll works the other way round, recovering execution ids from file names found under the
 * action's directory.
 */
package com.altatro.actions.state;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.actions.ActionExecutionStateRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileSystemActionExecutionStateRepository implements ActionExecutionStateRepository {
  private static final String FILE_EXTENSION = ".json";

  private final Path basePath;
  private final ObjectMapper objectMapper;

  public FileSystemActionExecutionStateRepository(Path basePath, ObjectMapper objectMapper) {
    this.basePath = basePath;
    this.objectMapper = objectMapper;
  }

  @Override
  public <T> void save(String actionId, UUID targetExecutionId, T state) {
    // For example, action "a" and execution u resolve to basePath/a/u.json. The parent directory
    // is created first so the first save for a new action succeeds.
    var path = resolvePath(actionId, targetExecutionId);
    try {
      Files.createDirectories(path.getParent());
    } catch (IOException e) {
      throw new AttackExecutionStateRepositoryException(
          "Failed to save state %s/%s".formatted(actionId, targetExecutionId), e);
    }
    try {
      // Writing overwrites any earlier state for the same execution.
      objectMapper.writeValue(path.toFile(), state);
    } catch (IOException e) {
      throw new AttackExecutionStateRepositoryException(
          "Failed to save state %s/%s".formatted(actionId, targetExecutionId), e);
    }
  }

  @Override
  public <T> T load(String actionId, UUID targetExecutionId, Class<T> clazz) {
    var path = resolvePath(actionId, targetExecutionId);
    // A missing file gives NoSuchElementException. A file that exists but cannot be read or parsed
    // gives the repository exception.
    if (Files.exists(path)) {
      try {
        return objectMapper.readValue(path.toFile(), clazz);
      } catch (IOException e) {
        throw new AttackExecutionStateRepositoryException(
            "Failed to load state %s/%s".formatted(actionId, targetExecutionId), e);
      }
    }

    throw new NoSuchElementException(
        "No state found for %s/%s".formatted(actionId, targetExecutionId));
  }

  @Override
  public void delete(String actionId, UUID targetExecutionId) {
    try {
      // A file that is already gone is not an error, and an IO failure is only logged. The
      // action's directory is left in place even when it becomes empty.
      Files.deleteIfExists(resolvePath(actionId, targetExecutionId));
    } catch (IOException e) {
      log.error("Failed to delete state {}/{}", actionId, targetExecutionId, e);
    }
  }

  @Override
  public List<UUID> findAll(String actionId) {
    Path path = basePath.resolve(actionId);
    // An action that has never saved state has no directory, so the result is empty rather than an
    // exception.
    if (!Files.isDirectory(path)) {
      return Collections.emptyList();
    }

    // Files.walk descends into nested directories as well, so matching files below the action
    // directory are returned too.
    try (Stream<Path> subDirs = Files.walk(path)) {
      return subDirs
          .filter(Files::isRegularFile)
          .flatMap(
              p -> {
                String fileName = p.getFileName().toString();
                // The extension check ignores case. For example,
                // "123e4567-e89b-12d3-a456-426614174000.JSON" loses its last five characters and
                // yields that UUID, while "notes.json" is skipped because "notes" does not parse.
                if (fileName.toLowerCase(Locale.ROOT).endsWith(FILE_EXTENSION)) {
                  try {
                    return Stream.of(
                        UUID.fromString(
                            fileName.substring(0, fileName.length() - FILE_EXTENSION.length())));
                  } catch (IllegalArgumentException ignored) {
                    // not a state file, skip it
                  }
                }
                return Stream.empty();
              })
          .toList();
    } catch (IOException e) {
      // A walk failure is logged and yields an empty list, so callers cannot tell it apart from
      // having no state.
      log.error("Failed to find states for {}", actionId, e);
      return List.of();
    }
  }

  private Path resolvePath(String attackId, UUID attackExecutionId) {
    return basePath.resolve(attackId).resolve(attackExecutionId.toString() + FILE_EXTENSION);
  }
}
