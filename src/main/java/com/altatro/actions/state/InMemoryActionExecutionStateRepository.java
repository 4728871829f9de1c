/*
 * Keeps each execution's state as a JSON string in a ConcurrentHashMap keyed by action id and
 * execution id. Because state is serialized on save and deserialized on load, callers get a fresh
 * object each time rather than the one they saved. The error contract matches the filesystem
 * repository: a missing entry gives NoSuchElementException and a conversion failure gives the
 * repository exception.
 */
package com.altatro.actions.state;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.actions.ActionExecutionStateRepository;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Value;

public class InMemoryActionExecutionStateRepository implements ActionExecutionStateRepository {

  private final Map<Key, String> states = new ConcurrentHashMap<>();
  private final ObjectMapper objectMapper;

  public InMemoryActionExecutionStateRepository(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public <T> void save(String actionId, UUID targetExecutionId, T state) {
    try {
      // Serializing at save time means later changes to the passed object are not seen. Saving
      // again for the same key replaces the earlier string.
      states.put(new Key(actionId, targetExecutionId), objectMapper.writeValueAsString(state));
    } catch (JsonProcessingException e) {
      throw new AttackExecutionStateRepositoryException(
          "Failed to save state %s/%s".formatted(actionId, targetExecutionId), e);
    }
  }

  @Override
  public <T> T load(String actionId, UUID targetExecutionId, Class<T> clazz) {
    String state = states.get(new Key(actionId, targetExecutionId));
    if (state == null) {
      // A missing entry is reported the same way as a missing file in the filesystem repository.
      throw new NoSuchElementException(
          "No state found for %s/%s".formatted(actionId, targetExecutionId));
    }

    try {
      return objectMapper.readValue(state, clazz);
    } catch (JsonProcessingException e) {
      throw new AttackExecutionStateRepositoryException(
          "Failed to load state %s/%s".formatted(actionId, targetExecutionId), e);
    }
  }

  @Override
  public void delete(String actionId, UUID targetExecutionId) {
    // Removing an absent key does nothing.
    states.remove(new Key(actionId, targetExecutionId));
  }

  @Override
  public List<UUID> findAll(String actionId) {
    // Scans every stored key, so the cost grows with the total number of states across all
    // actions. The order of the result is not defined.
    return states.keySet().stream()
        .filter(k -> k.attackId.equals(actionId))
        .map(Key::getExecutionId)
        .collect(Collectors.toList());
  }

  @Value
  private static class Key {
    String attackId;
    UUID executionId;
  }
}
