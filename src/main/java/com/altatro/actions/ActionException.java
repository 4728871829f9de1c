/*
 * Runtime exception that carries a status, FAILED or ERRORED, plus optional detail and instance
 * strings; constructors without a status default to ERRORED and leave the omitted fields null.
 */
package com.altatro.actions;

import lombok.Getter;

public class ActionException extends RuntimeException {
  @Getter private final Status status;
  @Getter private final String detail;
  @Getter private final String instance;

  public ActionException(String message) {
    this(message, Status.ERRORED);
  }

  public ActionException(String message, Status status) {
    this(message, status, null, null);
  }

  /**
   * Only this constructor keeps a cause, and it fixes the status to ERRORED.
   */
  public ActionException(String message, String instance, Throwable cause) {
    super(message, cause);
    this.instance = instance;
    this.status = Status.ERRORED;
    this.detail = null;
  }

  public ActionException(String message, Status status, String detail, String instance) {
    super(message);
    this.status = status;
    this.detail = detail;
    this.instance = instance;
  }

  public enum Status {
    FAILED,
    ERRORED,
  }
}
