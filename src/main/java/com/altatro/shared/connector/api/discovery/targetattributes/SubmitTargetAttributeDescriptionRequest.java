package com.altatro.shared.connector.api.discovery.targetattributes;

import java.util.Set;

/**
 * Body of {@code POST /agent/targets/attributes}; it carries no agent id.
 */
public record SubmitTargetAttributeDescriptionRequest(Set<TargetAttributeDescription> attributes) {}
