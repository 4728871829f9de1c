package com.altatro.extensions.common.service;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring answers 507 when this is thrown out of a controller.
 */
@ResponseStatus(code = HttpStatus.INSUFFICIENT_STORAGE)
public class ExtensionRepositoryNotAccessibleException extends RuntimeException {
    public ExtensionRepositoryNotAccessibleException(String message, Throwable cause) {
        // The message begins with a hint about ALTATRO_AGENT_STATE_PATH. The caller's detail
        // follows on a new line.
        super("Extension Registrations can not be persisted. Make sure to provide a writable directory via 'ALTATRO_AGENT_STATE_PATH'." + System.lineSeparator() + message, cause);
    }
}
