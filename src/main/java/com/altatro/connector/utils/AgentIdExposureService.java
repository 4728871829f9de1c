/*
 * Holds the agent's registered id and its host-based identifier and exposes them in two ways: as
 * headers on each outgoing WebClient request, and as an agent entry in the actuator info output.
 * The id stays null until a registration event arrives, so requests sent earlier carry only the
 * identifier header.
 */
package com.altatro.connector.utils;

import com.altatro.connector.register.RegistrationSuccessEvent;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.context.event.EventListener;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

public class AgentIdExposureService implements InfoContributor {
	private final AgentIdentifierService agentIdentifierService;

	@Nullable
	private String agentId;

	public AgentIdExposureService(AgentIdentifierService agentIdentifierService) {
		this.agentIdentifierService = agentIdentifierService;
	}

	public ExchangeFilterFunction addHeader() {
		return (ClientRequest req, ExchangeFunction nextFilter) -> {
			Map<String, String> newHeaders = new HashMap<>();
			if (agentIdentifierService != null) {
				newHeaders.put("X-Agent-Fqdn", agentIdentifierService.getAgentIdentifier());
			}
			if (agentId != null) {
				newHeaders.put("X-Agent-Id", agentId);
			}
			ClientRequest filteredRequest = ClientRequest.from(req)
				.headers(httpHeaders -> newHeaders.forEach(httpHeaders::add)).build();
			return nextFilter.exchange(filteredRequest);
		};
	}

	@EventListener
	public void onRegistrationSuccessEvent(RegistrationSuccessEvent event) {
		// A later event replaces the stored id, and an event without an id clears it.
		agentId = event.getAgentId() != null ? event.getAgentId().toString() : null;
	}

	@Override
	public void contribute(Info.Builder builder) {
		Map<String, Object> details = new HashMap<>();
		details.put("id", agentId);
		details.put("fqdn", agentIdentifierService.getAgentIdentifier());
		builder.withDetail("agent", details);
	}
}
