/*
 * Submits every advice definition in the registry to the platform, triggered by successful agent
 * registration. onRegistrationSuccessEvent queues the event on an AsyncItemProcessor only when
 * registration changed or advice changed since the last successful submit; the processor then runs
 * submitAdvice on the executor. submitAdvice maps the definitions, POSTs them and blocks for the
 * upsert results, then logs definitions that changed without a version bump. onAdviceChangedEvent
 * only records a timestamp, so a change is sent on the next registration event or through
 * retransmitAdvice. The two volatile timestamps are the state shared between these paths.
 */
package com.altatro.connector.advice;

import com.altatro.advice.registry.AdviceChangedEvent;
import com.altatro.advice.registry.AdviceDefinition;
import com.altatro.advice.registry.AdviceDefinitionRegistry;
import com.altatro.common.Uptime;
import com.altatro.connector.actions.ExtensionConfigurationUpsertResultResponseExtractor;
import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.connector.utils.AsyncItemProcessor;
import com.altatro.shared.connector.api.advicedefinition.SubmitAdviceDefinitionRequest;
import com.altatro.shared.connector.api.common.ExtensionConfigurationUpsertResult;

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

public class AdviceDefinitionSubmitter {
    private static final Logger log = LoggerFactory.getLogger(AdviceDefinitionSubmitter.class);
    private final AdviceDefinitionRegistry registry;
    private final WebClient webClient;

    /**
     * Mappers.getMapper loads the generated implementation class of AdviceMapper.
     */
    private final AdviceMapper mapper = Mappers.getMapper(AdviceMapper.class);
    /**
     * Both timestamps start null so the first registration always submits. They are written from
     * the listener thread and the executor, so they are volatile.
     */
    private volatile Uptime lastAdviceChange = null;
    private volatile Uptime lastAdviceSubmitted = null;
  /**
   * Runs submitAdvice off the event listener thread, so the blocking HTTP call does not hold up
   * event delivery.
   */
  private final AsyncItemProcessor<RegistrationSuccessEvent> processor;
  private final ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor;

    public AdviceDefinitionSubmitter(AdviceDefinitionRegistry registry, WebClient webClient, AsyncTaskExecutor executor, ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor) {
        this.registry = registry;
        this.webClient = webClient;
        this.processor = new AsyncItemProcessor<>(executor, event -> {
      log.trace("processing event: {} and submitting AdviceDefinition Descriptions", event);
            submitAdvice(event.getAgentId());
        });
      this.extensionConfigurationUpsertResultResponseExtractor = extensionConfigurationUpsertResultResponseExtractor;
    }

  /**
   * Logs only results where the platform skipped the upsert although a field changed and the
   * version stayed the same; every other combination stays silent.
   */
  private void informAboutMissingVersionBumps(List<ExtensionConfigurationUpsertResult> results) {
    results.forEach(result -> {
        if (!result.isUpsertExecuted() && result.isFieldChangeDetected() && !result.isVersionBumpDetected()) {
          log.info(
              "Failed to update advice '{}' (current version '{}', previous version '{}'). Please make sure that all agents are up to date. If you are a advice extension author (using AdviceKit): You have to increase the version number of the advice when changing any of the advice description's fields.",
              result.getId(), result.getNewVersion(), result.getPreviousVersion()
          );
        }
      }
    );
  }


  /**
   * Example: on the first event lastAdviceSubmitted is null, so it always submits; after a
   * successful submit at T1 and an advice change at T2 later than T1, the next event submits even
   * when event.changed() is false.
   */
  @EventListener
    public void onRegistrationSuccessEvent(RegistrationSuccessEvent event) {
        if (event.changed() || adviceChanged()) {
            processor.add(event);
        }
    }

    @EventListener
    public void onAdviceChangedEvent(AdviceChangedEvent event) {
        // Only records the time; nothing is sent here.
        lastAdviceChange = Uptime.now();
    }

    void submitAdvice(UUID agentId) {
        // The timestamp is taken before the advice is read, so a change that arrives while it is
        // read or sent still counts as newer and triggers another submit.
        Uptime submissionTs = Uptime.now();
        Collection<AdviceDefinition> advice = registry.getAdviceDefinitions();
        log.trace("Submitting advice");

        try {

          // block waits for the response on the processor's thread, so HTTP error statuses raised
          // by retrieve arrive as exceptions in the catch below.
          List<ExtensionConfigurationUpsertResult> result = extensionConfigurationUpsertResultResponseExtractor.mapResult(webClient
              .post()
              .uri(uriBuilder -> uriBuilder
                  .path("/agent/advice/definitions")
                  .build())
              .body(BodyInserters.fromValue(createRequest(agentId, advice)))
              .retrieve()
              .bodyToMono(new ParameterizedTypeReference<List<ExtensionConfigurationUpsertResult>>() {
              })
              .block());

          informAboutMissingVersionBumps(result);
            log.debug("Successfully submitted available advice.");
            // Set only on success; after a failure lastAdviceSubmitted stays old, adviceChanged
            // keeps returning true for a pending change, and the next registration event tries
            // again.
            lastAdviceSubmitted = submissionTs;
        } catch (Exception ex) {
            handleError(ex);
        }
    }
    private SubmitAdviceDefinitionRequest createRequest(UUID agentId, Collection<AdviceDefinition> advice) {
        // Collectors.toSet drops mapped definitions that compare equal and keeps no order.
        return new SubmitAdviceDefinitionRequest(agentId, advice.stream().map(mapper::mapAdvice).collect(Collectors.toSet()));
    }
    private void handleError(Throwable ex) {
        // A 429 response is logged at debug only; the submit is tried again on a later
        // registration event.
        if (ex instanceof WebClientResponseException.TooManyRequests) {
            log.debug("Too many registration requests to server, retrying next time.");
        } else if (log.isDebugEnabled()) {
            log.warn("Failed to submit rules", ex);
        } else {
            log.warn("Failed to submit rules: {}", ex.getMessage());
        }
    }

    private boolean adviceChanged() {
        // True if nothing was submitted yet, or the last change is newer than the last successful
        // submit.
        return lastAdviceSubmitted == null || (lastAdviceChange != null && lastAdviceChange.isAfter(lastAdviceSubmitted));
    }

    /**
     * Skips both the change check and the processor, so it always submits and blocks the calling
     * thread.
     */
    public void retransmitAdvice(UUID agentId) {
        submitAdvice(agentId);
    }


    /**
     * MapStruct mapper interface; its implementation is the $AdviceMapperImpl class.
     */
    @Mapper
    public interface AdviceMapper {
        com.altatro.shared.connector.api.advicedefinition.AdviceDefinition mapAdvice(AdviceDefinition advice);
    }
}
