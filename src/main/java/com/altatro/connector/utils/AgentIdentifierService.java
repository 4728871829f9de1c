/*
 * Computes the agent identifier once, at construction, and keeps it fixed for the life of the
 * object.
 */
package com.altatro.connector.utils;

import com.altatro.common.ProcFs;
import com.altatro.common.SystemInfo;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Getter;

public class AgentIdentifierService {
	@Getter
	private final String agentIdentifier;

	/**
	 * based on
	 * - given identifier (if set, with %HOSTNAME% replaced by the hostname)
	 * - OR hostname
	 * - OR docker: "docker-desktop-<containerId>" (current time millis if no container id is found)
	 */
	public AgentIdentifierService(String altatroAgentIdentifier) {
		this.agentIdentifier = calculateAgentIdentifier(altatroAgentIdentifier);
	}

	private String calculateAgentIdentifier(String altatroAgentIdentifier) {
		String hostName = SystemInfo.getOperatingSystem().getNetworkParams().getHostName();

		// An empty configured value counts as unset and falls through to the host-name rules; with
		// agent-%HOSTNAME% and host web1, the result is agent-web1.
		if (altatroAgentIdentifier != null && !altatroAgentIdentifier.isEmpty()) {
			if (altatroAgentIdentifier.contains("%HOSTNAME%")) {
				return altatroAgentIdentifier.replace("%HOSTNAME%", hostName);
			}
			return altatroAgentIdentifier;
		}

		if ("docker-desktop".equalsIgnoreCase(hostName)) {
			Optional<String> containerId;
			try {
				// Looks for a 64-character lowercase hex string in this process's cgroup entries
				// and keeps its first 12 characters.
				containerId = ProcFs.ROOT
					.findInCgroups("self", Pattern.compile("([a-f0-9]{64})"))
					.map(id -> id.substring(0, 12));
			} catch (Exception ignored) {
				containerId = Optional.empty();
			}
			return hostName + "-" + containerId.orElse(Long.toString(System.currentTimeMillis()));
		} else {
			return hostName;
		}
	}
}
