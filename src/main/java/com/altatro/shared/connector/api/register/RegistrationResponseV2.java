/*
 * A registration response carrying the agent UUID, the commands read polymorphically through
 * Command, and a pending-commands flag.
 */
package com.altatro.shared.connector.api.register;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RegistrationResponseV2 {
  private UUID agentId;
  private List<Command> commands;
  private boolean pendingCommands;
}
