/*
 * Serves GET /events/listeners, returning the adapter service's resolved listener set as JSON.
 */
package com.altatro.eventkit.web;

import com.altatro.eventkit.domain.EventKitAdapterService;
import com.altatro.eventkit.domain.model.ResolvedEventKitListener;

import java.util.Set;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/events")
public class EventListenerHttpHandler  {

    /**
     * Only the service holds listeners; this handler keeps no copy of its own.
     */
    private final EventKitAdapterService registry;

    public EventListenerHttpHandler(EventKitAdapterService registry) {

        this.registry = registry;
    }

    @GetMapping("/listeners")
	public Set<ResolvedEventKitListener> getListeners() {
		// Each request asks the service again, so nothing is cached between calls.
		return registry.getListeners();
	}
    
}
