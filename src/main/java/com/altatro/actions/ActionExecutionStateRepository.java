/*
 * Stores, loads and deletes the state of one action execution, keyed by action id and execution
 * UUID, and lists an action's execution ids.
 */
package com.altatro.actions;

import java.util.List;
import java.util.UUID;

public interface ActionExecutionStateRepository {
  <T> void save(String actionId, UUID actionExecutionId, T value);

  <T> T load(String actionId, UUID actionExecutionId, Class<T> type);

  void delete(String actionId, UUID actionExecutionId);

  List<UUID> findAll(String actionId);
}
