package com.altatro.shared.connector.api.preflight;

import java.util.Set;
import java.util.UUID;

/**
 * Body of {@code POST /agent/preflight/actions}.
 */
public record SubmitPreflightActionRequest(UUID agentId, Set<PreflightAction> preflightActions) {}
