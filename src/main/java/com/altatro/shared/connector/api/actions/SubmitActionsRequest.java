package com.altatro.shared.connector.api.actions;

import java.util.Set;
import java.util.UUID;

/**
 * Body of {@code POST /agent/actions}.
 */
public record SubmitActionsRequest(UUID agentId, Set<Action> actions) {}
