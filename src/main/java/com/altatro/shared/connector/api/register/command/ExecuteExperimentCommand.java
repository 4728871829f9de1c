package com.altatro.shared.connector.api.register.command;

import com.altatro.shared.connector.api.register.Command;

import java.net.URI;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * {@code execution} is the RSocket connect URI of the execution (with {@code ?executionId=}); the
 * OpenTelemetry context holds propagation headers such as {@code traceparent}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteExperimentCommand implements Command {
  private URI execution;
  /**
   * Stays null when the JSON omits it, so callers reading headers must check it before iterating.
   */
  private Map<String, String> openTelemetryContext;
}
