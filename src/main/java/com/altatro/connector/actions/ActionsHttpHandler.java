/*
 * Exposes the action registry over HTTP: GET /actions/metadata returns the full set of available
 * action metadata as the response body, without the truncation ActionSubmitter applies.
 */
package com.altatro.connector.actions;

import com.altatro.actions.registry.ActionMetadata;
import com.altatro.actions.registry.ActionRegistry;

import java.util.Set;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/actions")
public class ActionsHttpHandler {
    private final ActionRegistry registry;

    public ActionsHttpHandler(final ActionRegistry registry) {
        this.registry = registry;
    }

    @GetMapping("/metadata")
    public Set<ActionMetadata> getActionsMetadata() {
        return registry.getAvailableActions();
    }
}
