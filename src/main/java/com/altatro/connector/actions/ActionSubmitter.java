/*
 * Publishes the registry's available actions to the platform's /agent/actions endpoint. A
 * registration success event leads to a submission when the registration reports a change or when
 * actions changed since the last successful submission; qualifying events are handed to an
 * AsyncItemProcessor that calls submitActions. onActionsChanged and submitActions keep two uptime
 * marks, which actionsChanged compares. Metadata text is cut to size limits before sending, and
 * the response is checked for description changes made without a version bump.
 */
package com.altatro.connector.actions;

import com.altatro.actions.registry.ActionMetadata;
import com.altatro.actions.registry.ActionRegistry;
import com.altatro.actions.registry.ActionsChangedEvent;
import com.altatro.common.Uptime;
import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.connector.utils.AsyncItemProcessor;
import com.altatro.shared.connector.api.actions.Action;
import com.altatro.shared.connector.api.actions.ActionKind;
import com.altatro.shared.connector.api.actions.Parameter;
import com.altatro.shared.connector.api.actions.SubmitActionsRequest;
import com.altatro.shared.connector.api.common.ExtensionConfigurationUpsertResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang3.StringUtils.left;
import static org.apache.commons.lang3.StringUtils.length;

public class ActionSubmitter {
    private static final Logger log = LoggerFactory.getLogger(ActionSubmitter.class);
    private final ActionRegistry registry;
    private final WebClient webClient;
    /**
     * Both timestamps are written and read from different threads, so they are volatile. A null
     * lastActionsSubmitted means nothing has been submitted successfully yet, which forces a
     * submission.
     */
    private volatile Uptime lastActionsChange = null;
    private volatile Uptime lastActionsSubmitted = null;
    private final AsyncItemProcessor<RegistrationSuccessEvent> processor;
    private final ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor;

    public ActionSubmitter(final ActionRegistry registry, final WebClient webClient, AsyncTaskExecutor executor,
                           ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor) {
        this.registry = registry;
        this.webClient = webClient;
        // Each event handed to the processor leads to a submitActions call for that event's agent
        // id.
        this.processor = new AsyncItemProcessor<>(executor, event -> {
            log.trace("processing event: {} and start submitting", event);
            submitActions(event.getAgentId());
        });
        this.extensionConfigurationUpsertResultResponseExtractor = extensionConfigurationUpsertResultResponseExtractor;
    }

    @EventListener
    public void onRegistrationSuccessEvent(final RegistrationSuccessEvent event) {
        // Before the first successful submission lastActionsSubmitted is null, so even an
        // unchanged registration submits; after one, only event.changed() or a later
        // ActionsChangedEvent does.
        if (event.changed() || actionsChanged()) {
            processor.add(event);
        }
    }

    @EventListener
    public void onActionsChanged(final ActionsChangedEvent event) {
        // Only records when the change happened; the resubmit waits for the next registration
        // success event.
        lastActionsChange = Uptime.now();
    }

    void submitActions(final UUID agentId) {
        // Taken before the actions are read, so an ActionsChangedEvent arriving while they are
        // read or sent is later than this mark and triggers another submission.
        Uptime submissionTs = Uptime.now();
        final Collection<ActionMetadata> actions = registry.getAvailableActions();
        log.trace("Submitting actions");
        try {

            // block() makes the call synchronous; a null body becomes an empty list through the
            // extractor, and an error status surfaces from retrieve() as a
            // WebClientResponseException that is caught below.
            List<ExtensionConfigurationUpsertResult> result = extensionConfigurationUpsertResultResponseExtractor.mapResult(
                webClient.post()
                    .uri(uriBuilder -> uriBuilder.path("/agent/actions").build())
                    .body(BodyInserters.fromValue(createRequest(agentId, actions)))
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<List<ExtensionConfigurationUpsertResult>>() {
                    }).block());

            informAboutMissingVersionBumps(result);

            log.debug("Successfully submitted actions.");
            // Set only after the post and the response check succeed, so a failed attempt leaves
            // the previous mark and actionsChanged keeps asking for a submission.
            lastActionsSubmitted = submissionTs;
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    private void informAboutMissingVersionBumps(List<ExtensionConfigurationUpsertResult> results) {
        results.forEach(result -> {
            // Logs only when the platform skipped the upsert, saw changed fields and saw no
            // version bump, i.e. the description changed under the same version.
            if (!result.isUpsertExecuted() && result.isFieldChangeDetected() && !result.isVersionBumpDetected()) {
                log.info("Failed to update description for '{}' (current version '{}', previous version '{}'). Please make sure that all agents are up to date. If you are an extension author (using ActionKit): You have to increase the version number of the description when changing any of the description's fields.",
                    result.getId(),
                    result.getNewVersion(),
                    result.getPreviousVersion());
            }
        });
    }

    private boolean actionsChanged() {
        // True before any successful submission, and afterwards only when a change was recorded
        // later than the start of the last successful one.
        return lastActionsSubmitted == null || (lastActionsChange != null && lastActionsChange.isAfter(lastActionsSubmitted));
    }

    private void handleError(Throwable ex) {
        // Rate limiting (HTTP 429) is logged at debug only; for other failures the stack trace is
        // included only when debug logging is on.
        if (ex instanceof WebClientResponseException.TooManyRequests) {
            log.debug("Too many registration requests to server, retrying next time.");
        } else if (log.isDebugEnabled()) {
            log.warn("Failed to submit actions", ex);
        } else {
            log.warn("Failed to submit actions: {}", ex.getMessage());
        }
    }

    private SubmitActionsRequest createRequest(UUID agentId, Collection<ActionMetadata> actions) {
        return new SubmitActionsRequest(agentId, actions.stream().map(this::mapMetadata).collect(toSet()));
    }

    /**
     * Cuts text with left(), which keeps null as null, to 255, 2000 or 64 characters; an icon over
     * 1,000,000 characters is dropped rather than cut, and null collections become empty ones.
     * ActionKind.valueOf throws for a kind name ActionKind lacks, which fails the whole submission
     * through the catch in submitActions.
     */
    private Action mapMetadata(final ActionMetadata metadata) {
        return new Action(
            left(metadata.getId(), 255),
            left(metadata.getName(), 255),
            length(metadata.getIcon()) > 1_000_000 ? null : metadata.getIcon(),
            left(metadata.getTechnology(), 255),
            left(metadata.getCategory(), 255),
            ActionKind.valueOf(metadata.getKind().name()),
            left(metadata.getDescription(), 2000),
            metadata.getHint(),
            left(metadata.getVersion(), 64),
            metadata.getTargetSelection(),
            metadata.getParameters() != null ? applyBackwardCompatibility(metadata.getParameters()) : new ArrayList<>(),
            metadata.isSupportsMetricQueries(),
            metadata.getMetricQueryParameters() != null ? metadata.getMetricQueryParameters() : new ArrayList<>(),
            metadata.getWidgets() != null ? metadata.getWidgets() : new HashSet<>()
        );
    }

    /**
     * Rebuilds each parameter with name and label capped at 64 characters and type, description
     * and default value at 255; all other fields pass through unchanged.
     */
    private List<Parameter> applyBackwardCompatibility(List<Parameter> parameters) {
        return parameters
            .stream()
            .map(parameter -> new Parameter(
                left(parameter.getName(), 64),
                left(parameter.getLabel(), 64),
                left(parameter.getType(), 255),
                parameter.getAcceptedFileTypes(),
                left(parameter.getDescription(), 255),
                parameter.isRequired(),
                left(parameter.getDefaultValue(), 255),
                parameter.isAdvanced(),
                parameter.getHint(),
                parameter.getOrder(),
                parameter.getMinValue(),
                parameter.getMaxValue(),
                parameter.isDeprecated(),
                parameter.getDeprecationMessage(),
                parameter.getOptionsOnly(),
                parameter.getOptions(),
                parameter.getDurationUnits()
            ))
            .toList();
    }

    /**
     * Submits at once on the caller's thread, bypassing both the change check and the processor.
     */
    public void retransmitActions(UUID agentId) {
        submitActions(agentId);
    }
}
