/*
 * Runs once after construction and visits every Action bean the provider yields. For each action
 * it stops every execution whose state the repository still holds, then removes that state. A
 * failure on one execution is logged and the loop moves on to the next.
 */
package com.altatro.actions.state;

import com.altatro.actions.Action;
import com.altatro.actions.ActionExecutionStateRepository;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;

@Slf4j
public class ActionCleanup {
  private final ActionExecutionStateRepository repository;
  private final ObjectProvider<Action<?, ?>> actionsProvider;

  public ActionCleanup(
      ActionExecutionStateRepository repository, ObjectProvider<Action<?, ?>> actionsProvider) {
    this.repository = repository;
    this.actionsProvider = actionsProvider;
  }

  @PostConstruct
  public void runCleanup() {
    actionsProvider.forEach(this::cleanUp);
  }

  /**
   * The STATE type variable ties the class passed to load to the state type that stop expects.
   */
  private <STATE> void cleanUp(Action<?, STATE> action) {
    final List<UUID> executionIds = repository.findAll(action.getId());

    for (final UUID executionId : executionIds) {
      try {
        final STATE state = repository.load(action.getId(), executionId, action.getStateClass());

        try {
          log.info("Cleaning up {}/{}", action.getId(), executionId);
          // Passing true as the third argument is the only difference from a normal stop call that
          // this code makes.
          action.stop(executionId, state, true);
        } catch (Exception e) {
          log.warn("Failed clean up {}/{}", action.getId(), executionId, e);
        } finally {
          // Deleting in finally drops the record even when stop throws, so a failing execution is
          // not retried on the next startup.
          repository.delete(action.getId(), executionId);
        }
      } catch (Exception e) {
        // When loading fails, delete is never reached, so the unreadable record stays in the
        // repository.
        log.warn("Failed to load state {}/{}", action.getId(), executionId, e);
      }
    }
  }
}
