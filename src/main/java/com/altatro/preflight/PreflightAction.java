/*
 * Contract for an action run by PreflightActionExecution, which calls start, then waitForEnd, then
 * always stop on one worker thread. stop and waitForEnd are traced as intermediate Instana spans.
 */
package com.altatro.preflight;

import com.fasterxml.jackson.databind.JsonNode;
import com.instana.sdk.annotation.Span;

import java.util.UUID;

public interface PreflightAction {

    void start(StartOptions startOptions);

    @Span(value = "preflight.action.stop", type = Span.Type.INTERMEDIATE)
    void stop(UUID preflightActionExecutionId, boolean canceled);

    String getId();

    @Span(value = "preflight.action.waitForEnd", type = Span.Type.INTERMEDIATE)
    void waitForEnd(UUID preflightActionExecutionId);

    /**
     * Everything start receives: the execution and action ids, the requested version and the
     * experiment execution as JSON.
     */
    record StartOptions(UUID preflightActionExecutionId,
                        String preflightActionId,
                        String preflightActionVersion,
                        JsonNode experimentExecution
    ) {
    }

}
