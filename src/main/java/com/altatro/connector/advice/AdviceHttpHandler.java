/*
 * Serves GET /advice/definition with the registry's current advice definitions in their registry
 * form, without the mapping to platform API types that the submitter applies.
 */
package com.altatro.connector.advice;

import com.altatro.advice.registry.AdviceDefinition;
import com.altatro.advice.registry.AdviceDefinitionRegistry;

import java.util.Collection;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/advice")
public class AdviceHttpHandler {

    private final AdviceDefinitionRegistry registry;

    public AdviceHttpHandler(AdviceDefinitionRegistry registry) {
        this.registry = registry;
    }

    @GetMapping("/definition")
    public Collection<AdviceDefinition> getInfos() {
        return registry.getAdviceDefinitions();
    }
}
