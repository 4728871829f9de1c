/*
 * Sends the registry's preflight action descriptions to the platform when a registration success
 * event arrives and either the registration changed or the actions changed since the last
 * successful submission. Qualifying events are handed to an AsyncItemProcessor, which runs
 * submitPreflight with the event's agent id; retransmitPreflight runs it directly on the caller's
 * thread. The shared state is two Uptime marks, set by change events and by successful
 * submissions, plus a time before which unchanged registrations are ignored after the platform
 * answers 404. Exceptions during submission are logged, not thrown.
 */
package com.altatro.connector.preflight;

import com.altatro.common.Uptime;
import com.altatro.connector.actions.ExtensionConfigurationUpsertResultResponseExtractor;
import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.connector.utils.AsyncItemProcessor;
import com.altatro.preflight.registry.PreflightActionMetadata;
import com.altatro.preflight.registry.PreflightActionRegistry;
import com.altatro.preflight.registry.PreflightActionsChangedEvent;
import com.altatro.shared.connector.api.common.ExtensionConfigurationUpsertResult;
import com.altatro.shared.connector.api.preflight.PreflightAction;
import com.altatro.shared.connector.api.preflight.SubmitPreflightActionRequest;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

public class PreflightActionSubmitter {

  private static final Logger log = LoggerFactory.getLogger(PreflightActionSubmitter.class);

  private final PreflightActionRegistry registry;

  private final WebClient webClient;

  private final PreflightMapper mapper = Mappers.getMapper(PreflightMapper.class);

  /**
   * Set only after a 404 and cleared whenever a submission starts; null means no skip is active.
   */
  private Instant skipSubmissionUntil;

  private volatile Uptime lastPreflightChange = null;
  private volatile Uptime lastPreflightSubmitted = null;

  private final AsyncItemProcessor<RegistrationSuccessEvent> processor;

  private final ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor;

  public PreflightActionSubmitter(final PreflightActionRegistry registry, final WebClient webClient, final AsyncTaskExecutor executor,
      ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor) {
    this.registry = registry;
    this.webClient = webClient;
    this.processor = new AsyncItemProcessor<>(executor, event -> {
      log.trace("processing event: {} and submitting PreflightActionMetadata Descriptions", event);
      submitPreflight(event.getAgentId());
    });
    this.extensionConfigurationUpsertResultResponseExtractor = extensionConfigurationUpsertResultResponseExtractor;
  }

  /**
   * Logs one line per result whose fields changed but whose version was not bumped and for which
   * no upsert was executed.
   */
  private void informAboutMissingVersionBumps(List<ExtensionConfigurationUpsertResult> results) {
    results.forEach(r -> {
      if (!r.isUpsertExecuted() && r.isFieldChangeDetected() && !r.isVersionBumpDetected()) {
        log.info("Failed to update preflight '{}' (current version '{}', previous version '{}'). "
            + "Please make sure that all agents are up to date. "
            + "If you are a preflight extension author (using PreflightKit): You have to increase the version number of the preflight when "
            + "changing any of the preflight description's fields.", r.getId(), r.getNewVersion(), r.getPreviousVersion());
      }
    });
  }

  @EventListener
  public void onRegistrationSuccessEvent(final RegistrationSuccessEvent event) {
    // skip submission for unchanged registrations while the skip period is active
    if (!event.changed() && skipSubmissionUntil != null && Instant.now().isBefore(skipSubmissionUntil)) {
      return;
    }
    // Example: the first event always queues a submission because lastPreflightSubmitted is null;
    // after a success, an unchanged registration queues one only once a change event has moved
    // lastPreflightChange past that mark.
    if (event.changed() || preflightChanged()) {
      processor.add(event);
    }
  }

  @EventListener
  public void onPreflightChangedEvent(final PreflightActionsChangedEvent event) {
    lastPreflightChange = Uptime.now();
  }

  void submitPreflight(final UUID agentId) {
    // Clearing the skip here lets retransmitPreflight or a changed registration end a 404 pause; a
    // new 404 sets it again in handleError.
    skipSubmissionUntil = null;
    // Taken before the preflight actions are read, so a change arriving while they are read or
    // sent counts as newer and triggers another submission.
    final Uptime submissionTs = Uptime.now();
    final Set<PreflightActionMetadata> preflight = registry.getAvailablePreflightActions();
    log.trace("Submitting preflight");
    try {
      final SubmitPreflightActionRequest request = createRequest(agentId, preflight);
      // block() waits for the platform's answer on this thread; retrieve() makes a 4xx or 5xx
      // answer a WebClientResponseException subclass, which reaches handleError.
      List<ExtensionConfigurationUpsertResult> result = extensionConfigurationUpsertResultResponseExtractor.mapResult(
          webClient
              .post()
              .uri(uriBuilder -> uriBuilder.path("/agent/preflight/actions").build())
              .body(BodyInserters.fromValue(request))
              .retrieve()
              .bodyToMono(new ParameterizedTypeReference<List<ExtensionConfigurationUpsertResult>>() {
              })
              .block());
      informAboutMissingVersionBumps(result);
      log.debug("Successfully submitted available preflight.");
      // Recorded only on success, using the time taken before reading, so a failed attempt leaves
      // preflightChanged as it was.
      lastPreflightSubmitted = submissionTs;
    } catch (final Exception ex) {
      handleError(ex);
    }
  }

  private SubmitPreflightActionRequest createRequest(final UUID agentId, final Collection<PreflightActionMetadata> preflight) {
    // An empty registry still yields a request, with an empty set of actions.
    return new SubmitPreflightActionRequest(agentId, preflight.stream().map(mapper::mapPreflight).collect(Collectors.toSet()));
  }

  private void handleError(final Throwable ex) {
    // A 429 only logs; no skip period is set, so the next qualifying event tries again.
    if (ex instanceof WebClientResponseException.TooManyRequests) {
      log.debug("Too many registration requests to server, retrying next time.");
    } else if (ex instanceof WebClientResponseException.NotFound) {
      log.warn("Preflight actions endpoint not found, skipping preflight actions submission. "
          + "Platform version >= 2.0.58 is required to submit preflight actions. Retry in 10 minutes.", ex);
      // Only unchanged registrations honor this pause; a changed registration or
      // retransmitPreflight submits anyway.
      skipSubmissionUntil = Instant.now().plus(10, ChronoUnit.MINUTES);
    } else {
      // The stack trace is logged only when debug is enabled; otherwise just the message.
      if (log.isDebugEnabled()) {
        log.warn("Failed to submit preflights", ex);
      } else {
        log.warn("Failed to submit preflights: {}", ex.getMessage());
      }
    }
  }

  private boolean preflightChanged() {
    // True before the first successful submission, and afterwards only when a change event is
    // later than that submission's start.
    return lastPreflightSubmitted == null || (lastPreflightChange != null && lastPreflightChange.isAfter(lastPreflightSubmitted));
  }

  public void retransmitPreflight(final UUID agentId) {
    submitPreflight(agentId);
  }

  @Mapper
  public interface PreflightMapper {

    PreflightAction mapPreflight(PreflightActionMetadata preflight);
  }
}
