package com.altatro.shared.connector.api.register.command;

import com.altatro.shared.connector.api.register.Command;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * {@code logRequest} is the RSocket connect URI the agent sends its log to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendLogCommand implements Command {
  /**
   * Stays null when the JSON omits it, since the no-args constructor leaves it unset.
   */
  private URI logRequest;
}
