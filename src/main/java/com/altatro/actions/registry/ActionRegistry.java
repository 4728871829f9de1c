/*
 * Declares three operations: listing available action metadata, looking one up by id, and creating
 * an action instance by id.
 */
package com.altatro.actions.registry;

import com.altatro.actions.Action;

import java.util.Optional;
import java.util.Set;

public interface ActionRegistry {
  Action<?, ?> createAction(String id);

  Set<ActionMetadata> getAvailableActions();

  Optional<ActionMetadata> findAction(String id);
}
