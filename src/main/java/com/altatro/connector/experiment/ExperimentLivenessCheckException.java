/*
 * Unchecked exception raised for a failed or negative liveness check, optionally carrying the
 * cause.
 */
package com.altatro.connector.experiment;

public class ExperimentLivenessCheckException extends RuntimeException {

  public ExperimentLivenessCheckException(String message) {
    super(message);
  }

  public ExperimentLivenessCheckException(String message, Throwable cause) {
    super(message, cause);
  }
}
