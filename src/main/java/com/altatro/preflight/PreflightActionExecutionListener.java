/*
 * Execution callbacks, run on the worker thread; each one defaults to doing nothing.
 */
package com.altatro.preflight;

public interface PreflightActionExecutionListener {

    default void beforeStart() {}

    default void started() {}

    default void completed() {}

    default void canceled() {}

    default void exception(Throwable t) {}

}
