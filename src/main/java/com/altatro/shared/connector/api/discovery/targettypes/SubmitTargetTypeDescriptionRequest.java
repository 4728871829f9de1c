package com.altatro.shared.connector.api.discovery.targettypes;

import java.util.Set;
import java.util.UUID;

/**
 * Body of {@code POST /agent/targets/types}.
 */
public record SubmitTargetTypeDescriptionRequest(
    UUID agentId, Set<TargetTypeDescription> targetTypes) {}
