package com.altatro.discovery.registry;

import java.util.Collection;

/** Returns description of target enrichment rules */
public interface TargetEnrichmentRuleRegistry {

  /**
   * Returns collection of {@link TargetEnrichmentRule}.
   *
   * @return collection of enrichment rules
   */
  Collection<TargetEnrichmentRule> getTargetEnrichmentRules();
}
