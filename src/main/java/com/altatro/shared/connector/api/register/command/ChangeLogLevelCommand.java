/*
 * A platform command carrying two plain strings, a name and a level, neither of them validated
 * here.
 */
package com.altatro.shared.connector.api.register.command;

import com.altatro.shared.connector.api.register.Command;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChangeLogLevelCommand implements Command {
  private String name;
  private String level;
}
