/*
 * Takes the LogListener that a log-producing component is wired to.
 */
package com.altatro.common;

public interface LogWriter {
  void setLogListener(LogListener logListener);
}
