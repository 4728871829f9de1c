/*
 * Creates a preflight action from an id and version, lists available action metadata, and finds
 * metadata by id.
 */
package com.altatro.preflight.registry;

import com.altatro.preflight.PreflightAction;

import java.util.Optional;
import java.util.Set;

public interface PreflightActionRegistry {

  PreflightAction createPreflightAction(String preflightActionId, String preflightActionVersion);
  Set<PreflightActionMetadata> getAvailablePreflightActions();
  Optional<PreflightActionMetadata> findPreflightAction(String preflightActionId);
}
