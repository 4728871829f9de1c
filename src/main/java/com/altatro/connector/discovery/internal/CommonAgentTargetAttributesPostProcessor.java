package com.altatro.connector.discovery.internal;

import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.discovery.CommonTargetAttribute;
import com.altatro.discovery.Target;
import com.altatro.discovery.TargetPostProcessor;

import java.util.stream.Stream;

/**
 * Adds the discovering agent as attributes "agent.hostname" and "agent.id". Both take the agent
 * identifier: the host name unless ALTATRO_AGENT_IDENTIFIER is set. Each target is copied, so the
 * targets held by the discovery manager are never changed by concurrent callers.
 */
public class CommonAgentTargetAttributesPostProcessor implements TargetPostProcessor {
  private final AgentIdentifierService agentIdentifierService;

  public CommonAgentTargetAttributesPostProcessor(AgentIdentifierService agentIdentifierService) {
    this.agentIdentifierService = agentIdentifierService;
  }

  @Override
  public Stream<Target> postProcess(Stream<Target> targets) {
    // Read once per call, before the lazy stream runs, so every target in one stream gets the same
    // value.
    String agentIdentifier = agentIdentifierService.getAgentIdentifier();
    return targets.map(
        target -> {
          // Only the new target is changed; it receives all of the original's attributes, and both
          // added attributes carry the same identifier.
          Target result = new Target(target.getType(), target.getName(), target.getUsage());
          result.getAttributes().addAll(target.getAttributes());
          result.addAttribute(CommonTargetAttribute.AGENT_HOSTNAME, agentIdentifier);
          result.addAttribute(CommonTargetAttribute.AGENT_ID, agentIdentifier);
          return result;
        });
  }
}
