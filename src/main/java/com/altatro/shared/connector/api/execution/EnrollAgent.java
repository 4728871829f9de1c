package com.altatro.shared.connector.api.execution;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agent to platform: the first message on a new experiment connection.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnrollAgent implements ExperimentExecutionMessage {
  private UUID agentId;
  /**
   * Free text; nothing here checks its format.
   */
  private String agentVersion;
}
