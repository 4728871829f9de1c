package com.altatro.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * General agent settings. Relaxed binding maps env vars such as ALTATRO_AGENT_IDENTIFIER or
 * ALTATRO_AGENT_STATE_PATH onto these keys.
 */
@Data
@ConfigurationProperties("altatro.agent")
public class AgentProperties {

  /**
   * Agent identifier; may contain %HOSTNAME%. Null means the hostname is used.
   */
  private String identifier;

  /**
   * Bound from ALTATRO_AGENT_DISABLE_KUBERNETES_ACCESS by relaxed binding; false unless set.
   */
  private boolean disableKubernetesAccess = false;

  /**
   * Final with only a getter; Boot binds altatro.agent.state.* into this existing instance.
   */
  private final State state = new State();

  @Data
  public static class State {
    /**
     * Same default as ALTATRO_AGENT_STATE_PATH in DelegatingActionExecutionStateRepository.
     */
    private String path = "/var/lib/altatro-agent";
  }
}
