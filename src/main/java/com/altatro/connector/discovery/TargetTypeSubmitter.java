/*
 * Keeps the server's copy of this connector's target type descriptions up to date. A registry
 * change event only records a timestamp. A registration success event queues a submission on an
 * async processor, but only when the registration reports a change or the types changed after the
 * last successful submission. A submission reads every description from the registry, maps it,
 * posts the set to /agent/targets/types, blocks for the upsert results and logs each type whose
 * fields changed without a version bump. lastTargetTypeSubmitted is set only on success, so after
 * a failure the types still count as changed and the next registration success tries again.
 */
package com.altatro.connector.discovery;

import com.altatro.common.Uptime;
import com.altatro.connector.actions.ExtensionConfigurationUpsertResultResponseExtractor;
import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.connector.utils.AsyncItemProcessor;
import com.altatro.discovery.registry.TargetTypeDescription;
import com.altatro.discovery.registry.TargetTypeRegistry;
import com.altatro.discovery.registry.TargetTypesChangedEvent;
import com.altatro.shared.connector.api.common.ExtensionConfigurationUpsertResult;
import com.altatro.shared.connector.api.discovery.targettypes.SubmitTargetTypeDescriptionRequest;

import java.util.Collection;
import java.util.List;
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

public class TargetTypeSubmitter {
  private static final Logger log = LoggerFactory.getLogger(TargetTypeSubmitter.class);

  private final TargetTypeRegistry registry;
  private final WebClient webClient;
  private final TargetTypeMapper mapper = Mappers.getMapper(TargetTypeMapper.class);
  /**
   * Stays null until the first TargetTypesChangedEvent. Until then targetTypesChanged depends only
   * on whether any submission has succeeded.
   */
  private volatile Uptime lastTargetTypeChange = null;
  /**
   * Stays null until the first successful submission, which makes targetTypesChanged return true.
   */
  private volatile Uptime lastTargetTypeSubmitted = null;
  /**
   * Submissions run on the executor, so the event listener thread does not wait on the blocking
   * HTTP call.
   */
  private final AsyncItemProcessor<RegistrationSuccessEvent> processor;
  private final ExtensionConfigurationUpsertResultResponseExtractor
      extensionConfigurationUpsertResultResponseExtractor;

  public TargetTypeSubmitter(
      TargetTypeRegistry registry,
      WebClient webClient,
      AsyncTaskExecutor executor,
      ExtensionConfigurationUpsertResultResponseExtractor
          extensionConfigurationUpsertResultResponseExtractor) {
    this.registry = registry;
    this.webClient = webClient;
    this.processor =
        new AsyncItemProcessor<>(
            executor,
            event -> {
              log.trace("processing event: {} and submitting Target Types", event);
              submitTargetTypes(event.getAgentId());
            });
    this.extensionConfigurationUpsertResultResponseExtractor =
        extensionConfigurationUpsertResultResponseExtractor;
  }

  private void informAboutMissingVersionBumps(
      List<ExtensionConfigurationUpsertResult> extensionConfigurationUpsertResults) {
    extensionConfigurationUpsertResults.forEach(
        result -> {
          // Warns only when the server did not apply the upsert even though fields differ and the
          // version is unchanged, so the server keeps the old description.
          if (!result.isUpsertExecuted()
              && result.isFieldChangeDetected()
              && !result.isVersionBumpDetected()) {
            log.info(
                "Failed to update target type '{}' (current version '{}', previous version '{}'). Please make sure that all agents are up to date. If you are a discovery extension author (using DiscoveryKit): You have to increase the version number of the target type description when changing any of the target type description's fields.",
                result.getId(),
                result.getNewVersion(),
                result.getPreviousVersion());
          }
        });
  }

  @EventListener
  public void onRegistrationSuccessEvent(RegistrationSuccessEvent event) {
    // Example: no submission has succeeded yet, so targetTypesChanged returns true and the event
    // is queued even when event.changed() is false.
    if (event.changed() || targetTypesChanged()) {
      processor.add(event);
    }
  }

  @EventListener(TargetTypesChangedEvent.class)
  public void onTargetTypesChanged() {
    // Only the time is recorded here. The types themselves are sent on a later registration
    // success.
    this.lastTargetTypeChange = Uptime.now();
  }

  void submitTargetTypes(UUID agentId) {
    // The timestamp is taken before the types are read, so a type change arriving while they are
    // read or sent counts as newer and triggers another submission.
    Uptime submissionTs = Uptime.now();
    Collection<TargetTypeDescription> types = registry.getTargetTypeDescriptions();
    log.trace("Submitting types");

    try {
      // Failures in the HTTP call, in the decoding or in mapResult all go to handleError, and the
      // submission timestamp is then left as it was.
      List<ExtensionConfigurationUpsertResult> result =
          this.extensionConfigurationUpsertResultResponseExtractor.mapResult(
              webClient
                  .post()
                  .uri(uriBuilder -> uriBuilder.path("/agent/targets/types").build())
                  .body(BodyInserters.fromValue(createRequest(agentId, types)))
                  .retrieve()
                  .bodyToMono(
                      new ParameterizedTypeReference<List<ExtensionConfigurationUpsertResult>>() {})
                  .block());
      informAboutMissingVersionBumps(result);
      log.debug("Successfully submitted available target types.");
      // Stores the time taken before reading the registry, not the current time, so a change
      // recorded during the call still counts as newer.
      this.lastTargetTypeSubmitted = submissionTs;
    } catch (Exception ex) {
      handleError(ex);
    }
  }

  private SubmitTargetTypeDescriptionRequest createRequest(
      UUID agentId, Collection<TargetTypeDescription> targetTypes) {
    return new SubmitTargetTypeDescriptionRequest(
        agentId,
        targetTypes.stream().map(mapper::mapTargetTypeDescription).collect(Collectors.toSet()));
  }

  private void handleError(Throwable ex) {
    // An HTTP 429 is logged only at debug level. Nothing is retried here; because the timestamp is
    // not advanced, a later registration success may submit again.
    if (ex instanceof WebClientResponseException.TooManyRequests) {
      log.debug("Too many registration requests to server, retrying next time.");
    } else {
      // The full stack trace is logged only when debug logging is on; otherwise only the message
      // is logged.
      if (log.isDebugEnabled()) {
        log.warn("Failed to submit types", ex);
      } else {
        log.warn("Failed to submit types: {}", ex.getMessage());
      }
    }
  }

  private boolean targetTypesChanged() {
    // Example: a last submission at uptime 10s and a change at 12s give true. If changes were
    // recorded only before the last successful submission, or none at all, the result is false.
    return lastTargetTypeSubmitted == null
        || (lastTargetTypeChange != null && lastTargetTypeChange.isAfter(lastTargetTypeSubmitted));
  }

  public void retransmitTargetTypes(UUID agentId) {
    // Runs synchronously on the caller's thread and skips both the change check and the async
    // processor.
    submitTargetTypes(agentId);
  }

  /**
   * Mappers.getMapper resolves this interface to TargetTypeSubmitter$TargetTypeMapperImpl.
   */
  @Mapper
  public interface TargetTypeMapper {
    com.altatro.shared.connector.api.discovery.targettypes.TargetTypeDescription
        mapTargetTypeDescription(TargetTypeDescription targetTypeDescription);
  }
}
