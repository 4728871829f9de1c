package com.altatro.shared.connector.api.register;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mutable on purpose: the submitter fills the attributes one by one and compares whole requests with
 * {@code equals} to skip unchanged resubmits.
 */
@Data
@NoArgsConstructor
public class SubmitAgentMetadataRequest {
  private UUID agentId;
  private String agentType;
  private String logLevel;
  /**
   * Initialized here so addAttribute never meets null after either constructor.
   */
  private Map<String, String> attributes = new HashMap<>();

  public SubmitAgentMetadataRequest(UUID agentId, String agentType, String logLevel) {
    this.agentId = agentId;
    this.agentType = agentType;
    this.logLevel = logLevel;
  }

  /**
   * A repeated key overwrites the earlier value, so equals sees only the last one.
   */
  public void addAttribute(String key, String value) {
    attributes.put(key, value);
  }
}
