package com.altatro.shared.connector.api.discovery.targetenrichmentrules;

import java.util.Set;
import java.util.UUID;

/**
 * Body of {@code POST /agent/targets/enrichment-rules}.
 */
public record SubmitTargetEnrichmentRuleRequest(UUID agentId, Set<TargetEnrichmentRule> rules) {}
