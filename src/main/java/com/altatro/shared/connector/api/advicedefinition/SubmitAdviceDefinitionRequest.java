package com.altatro.shared.connector.api.advicedefinition;

import java.util.Set;
import java.util.UUID;

/**
 * Body of {@code POST /agent/advice/definitions}.
 */
public record SubmitAdviceDefinitionRequest(UUID agentId, Set<AdviceDefinition> advice) {}
