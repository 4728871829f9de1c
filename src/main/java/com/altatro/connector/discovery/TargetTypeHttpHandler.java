/*
 * Serves the target type descriptions held by TargetTypeRegistry as a read-only GET endpoint at
 * /targetType/description. It returns the registry's collection as the response body on each call,
 * without caching or filtering.
 */
package com.altatro.connector.discovery;

import com.altatro.discovery.registry.TargetTypeDescription;
import com.altatro.discovery.registry.TargetTypeRegistry;

import java.util.Collection;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/targetType")
public class TargetTypeHttpHandler {

	private final TargetTypeRegistry registry;

	public TargetTypeHttpHandler(final TargetTypeRegistry registry) {
		this.registry = registry;
	}

	@GetMapping("/description")
	public Collection<TargetTypeDescription> getInfos() {
		return this.registry.getTargetTypeDescriptions();
	}
}
