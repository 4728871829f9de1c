/*
 * An unchecked exception that wraps the underlying cause when saving or loading action state
 * fails.
 */
package com.altatro.actions.state;

public class AttackExecutionStateRepositoryException extends RuntimeException {
  public AttackExecutionStateRepositoryException(String message, Throwable cause) {
    super(message, cause);
  }
}
