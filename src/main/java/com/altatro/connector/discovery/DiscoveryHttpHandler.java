/*
 * Read-only HTTP endpoints under /discovery that show the targets the discovery manager holds,
 * either as a full list or as a count per target type. Each request takes a fresh stream from the
 * manager, so deduplication and post-processing run again on every call.
 */
package com.altatro.connector.discovery;

import com.altatro.discovery.Target;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/discovery")
public class DiscoveryHttpHandler {
    private final DiscoveryManager discoveryManager;

    public DiscoveryHttpHandler(DiscoveryManager discoveryManager) {
        this.discoveryManager = discoveryManager;
    }

    @GetMapping("/targets")
    public Collection<Target> getTargets() {
        return discoveryManager.getTargets()
                .toList();
    }

    @GetMapping("/targets/stats")
    public Map<String, Long> getTargetsStats() {
        // Counts targets per type; for example, two targets of type "host" and one of type
        // "container" give {host=2, container=1}.
        return discoveryManager.getTargets()
                .collect(Collectors.groupingBy(Target::getType, Collectors.counting()));
    }
}
