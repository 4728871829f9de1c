/*
 * A platform command with type name AcknowledgeTargetSubmitCommand, carrying the UUID stored as
 * submitId.
 */
package com.altatro.shared.connector.api.register.command;

import com.altatro.shared.connector.api.register.Command;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AcknowledgeTargetSubmitCommand implements Command {
  private UUID submitId;
}
