/*
 * Turns failures and messages from extension HTTP calls into log lines and exceptions. Recoverable
 * failures are only logged, with detail chosen by exception kind. Unrecoverable ones are rethrown
 * as ActionException, and the response body is used as an RFC 7807 problem when the shared
 * ObjectMapper can parse it. onMessages forwards extension messages to the logger by level, and
 * handleError and handlePreflightError throw when an error response carries an error. The logger
 * is named after the owner class, and setLog can replace it.
 */
package com.altatro.extensions.common.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.altatro.actions.ActionException;
import com.altatro.extensions.common.model.ActionKitError;
import com.altatro.extensions.common.model.ErrorResponse;
import com.altatro.extensions.common.model.ErrorStatus;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.model.Message;
import com.altatro.extensions.common.model.MessageAndArtifactsAndMetricsResponse;
import com.altatro.extensions.common.model.MessageLevel;
import com.altatro.preflight.PreflightActionException;

import jakarta.validation.ConstraintViolation;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.time.format.DateTimeParseException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatusCode;
import org.springframework.lang.Nullable;
import org.springframework.web.client.HttpStatusCodeException;

public class ExtensionErrorHandlingStrategy {

    /**
     * Not final, so setLog can swap it; every logging method here uses it.
     */
    private Logger log;
    private final ObjectMapper objectMapper;

    public ExtensionErrorHandlingStrategy(Class<?> owner, ObjectMapper objectMapper) {
        this.log = LoggerFactory.getLogger(owner);
        this.objectMapper = objectMapper;
    }

    public <T> void logInvalidExtensionResponse(HttpEndpointRef ref, Set<ConstraintViolation<T>> constraintViolations) {
        // Each violation becomes a tab-indented line such as '\t$.name: must not be null', and the
        // lines are joined with newlines.
        String violations = constraintViolations.stream()
                .map(cv -> "\t$." + cv.getPropertyPath() + ": " + cv.getMessage())
                .collect(Collectors.joining("\n"));
        log.warn("HTTP response from extension at {} is invalid. Details:\n{}", ref, violations);
    }

    /**
     * Never throws. The HTTP status case is tested on e itself, while IO and date-parse failures
     * are recognised by the root cause.
     */
    public void logRecoverableException(Exception e, String endpointName, HttpEndpointRef ref) {
        Throwable rootCause = ExceptionUtils.getRootCause(e);

        if (e instanceof HttpStatusCodeException exception) {
            int statusCode = exception.getStatusCode().value();
            String responseBodyAsString = exception.getResponseBodyAsString();
            // A blank body is logged as [no body] so the warning never ends empty.
            if (StringUtils.isBlank(responseBodyAsString)) {
                responseBodyAsString = "[no body]";
            }
            log.warn("Failed to read {} at {}. Got status code {} with body: {}", endpointName, ref, statusCode, responseBodyAsString);
        } else if (rootCause instanceof IOException || rootCause instanceof DateTimeParseException) {
            // With debug enabled, SLF4J logs the trailing root cause with its stack trace;
            // otherwise only its class and message, e.g. 'SocketTimeoutException Read timed out'.
            if (log.isDebugEnabled()) {
                log.warn("Failed to read {} at {}", endpointName, ref, rootCause);
            } else {
                log.warn("Failed to read {} at {}: {} {}", endpointName, ref, rootCause.getClass().getSimpleName(), rootCause.getMessage());
            }
        } else {
            // Any other failure logs the original exception with its stack trace.
            log.warn("Failed to read {} at {}", endpointName, ref, e);
        }
    }

    public void onUnrecoverableException(Exception e, String message, Object instance) {
        onUnrecoverableException(e, message, instance, true);
    }

    /**
     * Returns normally only for interruptions; every other path rethrows or throws a new
     * ActionException.
     */
    public void onUnrecoverableException(Exception e, String message, Object instance, boolean logReportedProblems) {
        String body = null;
        HttpStatusCode status = null;
        // Exceptions already in the action model pass through unchanged instead of being wrapped
        // again.
        if (e instanceof ActionException actionException) {
            throw actionException;
        }
        if (e instanceof PreflightActionException preflightActionException) {
            throw preflightActionException;
        }

        // Interruptions are dropped rather than reported as action errors, and the interrupt flag
        // is set again so code further up can still see it.
        if (isCausedByInterruption(e)) {
            log.trace("{}: Ignoring interrupted exception", message, e);
            Thread.currentThread().interrupt();
            return;
        }

        // Only HTTP status errors supply a body and status; for others the body stays null and no
        // problem is parsed.
        if (e instanceof HttpStatusCodeException hsce) {
            body = hsce.getResponseBodyAsString();
            status = hsce.getStatusCode();
        }

        ActionKitError problem = extractRfc7807Problem(body);

        if (problem != null) {
            if (logReportedProblems) {
                // ERRORED problems log at error level; any other status, null included, logs at
                // warn.
                if (problem.getStatus() == ErrorStatus.ERRORED) {
                    log.error(toLogMessage(problem, status));
                } else {
                    log.warn(toLogMessage(problem, status));
                }
            }
            // Only FAILED maps to FAILED, and every other status becomes ERRORED. The problem's
            // instance wins over the given one, whose toString is used otherwise. For example,
            // message 'Start' and title 'Timeout' give 'Start: Timeout'.
            throw new ActionException(
                    "%s: %s".formatted(message, problem.getTitle()),
                    problem.getStatus() == ErrorStatus.FAILED
                            ? ActionException.Status.FAILED
                            : ActionException.Status.ERRORED,
                    problem.getDetail(),
                    problem.getInstance() != null ? problem.getInstance() : Objects.toString(instance, null)
            );
        } else {
            // Without a parsable problem, the original exception is kept as the cause and its
            // message is appended.
            throw new ActionException("%s: %s".formatted(message, e.getMessage()), Objects.toString(instance, null), e);
        }
    }

    /**
     * SocketTimeoutException is an InterruptedIOException but signals a timeout, so it does not
     * count as an interruption.
     */
    private boolean isCausedByInterruption(Throwable ex) {
        Throwable rootCause = ExceptionUtils.getRootCause(ex);
        return rootCause instanceof InterruptedException ||
                (rootCause instanceof InterruptedIOException &&
                        !(rootCause instanceof SocketTimeoutException));
    }

    private String toLogMessage(ActionKitError actionKitError, HttpStatusCode status) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(actionKitError.getTitle());

        logMessage.append("\n\tStatus:");
        logMessage.append(status);

        // Each optional field adds its own tab-indented line only when it is non-null.
        if (actionKitError.getType() != null) {
            logMessage.append("\n\tType:");
            logMessage.append(actionKitError.getType());
        }
        if (actionKitError.getDetail() != null) {
            logMessage.append("\n\tDetail:");
            logMessage.append(actionKitError.getDetail());
        }
        if (actionKitError.getInstance() != null) {
            logMessage.append("\n\tInstance:");
            logMessage.append(actionKitError.getInstance());
        }

        return logMessage.toString();
    }

    @Nullable
    private ActionKitError extractRfc7807Problem(String body) {
        // A blank or null body gives null. So does JSON that Jackson cannot map, since Jackson's
        // errors are IOExceptions; that case is logged at debug.
        if (StringUtils.isBlank(body)) {
            return null;
        }

        try {
            return objectMapper.readValue(body, ActionKitError.class);
        } catch (IOException e) {
            log.debug("Response could not be parsed as problem. {}", body, e);
            return null;
        }
    }

    public void onMessages(MessageAndArtifactsAndMetricsResponse messageResponse) {
        if (messageResponse == null || messageResponse.getMessages() == null) {
            return;
        }

        for (Message message : messageResponse.getMessages()) {
            // Messages not flagged for the agent log are skipped.
            if (!message.shouldAddToAgentLog()) {
                continue;
            }

            MessageLevel level = message.getLevel();
            // A missing level defaults to info; a level outside these four is not logged.
            if (level == null || level.equals(MessageLevel.INFO)) {
                log.info(message.getMessage());
            } else if (level.equals(MessageLevel.DEBUG)) {
                log.debug(message.getMessage());
            } else if (level.equals(MessageLevel.WARN)) {
                log.warn(message.getMessage());
            } else if (level.equals(MessageLevel.ERROR)) {
                log.error(message.getMessage());
            }
        }
    }

    /**
     * Returns quietly when there is no response or no error; otherwise it always throws, mapping
     * FAILED to FAILED and anything else to ERRORED, with no instance.
     */
    public void handleError(ErrorResponse messageResponse) {
        if (messageResponse == null) {
            return;
        }

        ActionKitError error = messageResponse.getError();
        if (error == null) {
            return;
        }

        throw new ActionException(
                error.getTitle(),
                error.getStatus() == ErrorStatus.FAILED ? ActionException.Status.FAILED : ActionException.Status.ERRORED,
                error.getDetail(),
                null
        );
    }

    /**
     * Uses the same mapping as handleError but throws PreflightActionException.
     */
    public void handlePreflightError(ErrorResponse messageResponse) {
        if (messageResponse == null) {
            return;
        }

        ActionKitError error = messageResponse.getError();
        if (error == null) {
            return;
        }

        throw new PreflightActionException(
                error.getTitle(),
                error.getStatus() == ErrorStatus.FAILED ? PreflightActionException.Status.FAILED : PreflightActionException.Status.ERRORED,
                error.getDetail(),
                null
        );
    }

    /**
     * Replaces the logger for every later call on this instance.
     */
    @VisibleForTesting
    public void setLog(Logger log) {
        this.log = log;
    }
}
