/*
 * A platform command listing the TargetId values to resubmit. The list is unchecked here, so it
 * may arrive null or empty.
 */
package com.altatro.shared.connector.api.register.command;

import com.altatro.shared.connector.api.discovery.TargetId;
import com.altatro.shared.connector.api.register.Command;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResubmitTargetsCommand implements Command {
  private List<TargetId> targets;
}
