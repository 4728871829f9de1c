/*
 * Failure thrown when an action is run against a target type it does not support.
 */
package com.altatro.actions;

public class InvalidActionTarget extends ActionException {

  protected InvalidActionTarget(String message) {
    super(message);
  }

  public static InvalidActionTarget unsupportedType(String type) {
    return new InvalidActionTarget("Targets of type '%s' not supported!".formatted(type));
  }
}
