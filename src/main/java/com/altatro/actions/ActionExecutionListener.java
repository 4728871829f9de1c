/*
 * Callbacks for the stages of an action run; each does nothing by default, and ActionExecution
 * calls them from the action thread.
 */
package com.altatro.actions;

public interface ActionExecutionListener {
  default void beforeStart() {
  }

  default void stateChanged(Object state) {
  }

  default void started() {
  }

  default void completed() {
  }

  default void canceled() {
  }

  default void exception(Throwable t) {
  }

  default void exceptionRollback(Throwable t) {
  }
}
