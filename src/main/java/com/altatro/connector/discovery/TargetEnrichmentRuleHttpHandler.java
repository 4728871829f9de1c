/*
 * Read-only HTTP endpoint, GET /targetEnrichment/rules, that returns the enrichment rules the
 * injected registry holds at the time of the request.
 */
package com.altatro.connector.discovery;

import com.altatro.discovery.registry.TargetEnrichmentRule;
import com.altatro.discovery.registry.TargetEnrichmentRuleRegistry;

import java.util.Collection;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/targetEnrichment")
public class TargetEnrichmentRuleHttpHandler {
    private final TargetEnrichmentRuleRegistry registry;

    public TargetEnrichmentRuleHttpHandler(TargetEnrichmentRuleRegistry registry) {
        this.registry = registry;
    }

    @GetMapping("/rules")
    public Collection<TargetEnrichmentRule> getInfos() {
        // Returned as the response body without filtering or sorting.
        return registry.getTargetEnrichmentRules();
    }
}
