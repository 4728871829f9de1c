/*
 * Unchecked preflight error with an outcome status, plus an optional detail and instance. The
 * runner's listener logs FAILED as a warning and counts it as failed, and treats every other
 * status as an error. Constructors without a status argument use ERRORED, and the one that takes a
 * cause leaves detail null.
 */
package com.altatro.preflight;

import lombok.Getter;

@Getter
public class PreflightActionException extends RuntimeException {
    public enum Status {
        FAILED, ERRORED
    }

    private final Status status;
    private final String detail;
    private final String instance;

    public PreflightActionException(String message) {
        this(message, Status.ERRORED);
    }

    public PreflightActionException(String message, Status status) {
        this(message, status, null, null);
    }

    public PreflightActionException(String message, String instance, Throwable cause) {
        super(message, cause);
        this.instance = instance;
        this.status = Status.ERRORED;
        this.detail = null;
    }

    public PreflightActionException(String message, Status status, String detail, String instance) {
        super(message);
        this.status = status;
        this.detail = detail;
        this.instance = instance;
    }
}
