package com.altatro.connector.discovery;

import com.altatro.common.Uptime;
import com.altatro.connector.actions.ExtensionConfigurationUpsertResultResponseExtractor;
import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.connector.utils.AsyncItemProcessor;
import com.altatro.discovery.registry.TargetEnrichmentRule;
import com.altatro.discovery.registry.TargetEnrichmentRuleRegistry;
import com.altatro.discovery.registry.TargetEnrichmentRulesChangedEvent;
import com.altatro.shared.connector.api.common.ExtensionConfigurationUpsertResult;
import com.altatro.shared.connector.api.discovery.targetenrichmentrules.SubmitTargetEnrichmentRuleRequest;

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

/**
 * A helper for submitting target enrichment rules. After a successful registration all available rules
 * are submitted, if the registration changed or the rules changed since the last submission.
 */
public class TargetEnrichmentRuleSubmitter {

  private static final Logger log = LoggerFactory.getLogger(TargetEnrichmentRuleSubmitter.class);

  private final TargetEnrichmentRuleRegistry registry;
  private final WebClient webClient;
  private final TargetEnrichmentRuleMapper mapper = Mappers.getMapper(TargetEnrichmentRuleMapper.class);
  /**
   * Null until the first change event; a null value never counts as a change by itself.
   */
  private volatile Uptime lastTargetEnrichmentRuleChange = null;
  /**
   * Null until the first successful submission, so the first registration always triggers a
   * submission.
   */
  private volatile Uptime lastTargetEnrichmentRuleSubmitted = null;

  private final AsyncItemProcessor<RegistrationSuccessEvent> processor;
  private final ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor;

  public TargetEnrichmentRuleSubmitter(
      TargetEnrichmentRuleRegistry registry,
      WebClient webClient,
      AsyncTaskExecutor executor,
      ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor) {
    this.registry = registry;
    this.webClient = webClient;
    // Submissions run on the executor, so the blocking HTTP call below never runs on the event
    // publishing thread.
    this.processor =
        new AsyncItemProcessor<>(
            executor,
            event -> {
              log.trace("processing event: {} and submitting Target Enrichment Rules", event);
              submitTargetEnrichmentRules(event.getAgentId());
            });
    this.extensionConfigurationUpsertResultResponseExtractor =
        extensionConfigurationUpsertResultResponseExtractor;
  }

  private void informAboutMissingVersionBumps(List<ExtensionConfigurationUpsertResult> results) {
    results.forEach(
        result -> {
          // Only a skipped upsert whose fields changed without a version bump is reported; other
          // results are ignored.
          if (!result.isUpsertExecuted()
              && result.isFieldChangeDetected()
              && !result.isVersionBumpDetected()) {
            log.info(
                "Failed to update target enrichment rule '{}' (current version '{}', previous version '{}')."
                    + " Please make sure that all agents are up to date."
                    + " If you are a discovery extension author (using DiscoveryKit):"
                    + " You have to increase the version number of the target enrichment rule when changing any of the target enrichment rule description's fields.",
                result.getId(),
                result.getNewVersion(),
                result.getPreviousVersion());
          }
        });
  }

  /**
   * After a successful registration the rules are submitted asynchronously, if the registration
   * changed or the rules changed since the last submission.
   *
   * @param event the event which carries the id of the registered agent.
   */
  @EventListener
  public void onRegistrationSuccessEvent(RegistrationSuccessEvent event) {
    // An unchanged registration still submits when a rule change is newer than the last successful
    // submission.
    if (event.changed() || targetEnrichmentRulesChanged()) {
      processor.add(event);
    }
  }

  /**
   * Records the time of the latest target enrichment rule change.
   *
   * @param event the change event.
   */
  @EventListener
  public void onTargetEnrichmentRulesChanged(TargetEnrichmentRulesChangedEvent event) {
    // Only the time is kept; the rules themselves are read fresh from the registry at submission
    // time.
    this.lastTargetEnrichmentRuleChange = Uptime.now();
  }

  /**
   * Submits all available target enrichment rules for the given agent.
   *
   * @param agentId the id of the agent the rules are submitted for
   */
  void submitTargetEnrichmentRules(UUID agentId) {
    // Taken before the rules are read, so a rule change arriving while they are read or sent is
    // newer than this time and causes another submission on the next registration.
    var submissionTs = Uptime.now();
    Collection<TargetEnrichmentRule> rules = registry.getTargetEnrichmentRules();
    log.trace("Submitting rules");

    try {
      // Blocks until the server answers, because the result is needed to record the submission
      // time.
      var result = webClient
        .post()
        .uri(uriBuilder -> uriBuilder.path("/agent/targets/enrichment-rules").build())
        .body(BodyInserters.fromValue(createRequest(agentId, rules)))
        .retrieve()
        .bodyToMono(
          new ParameterizedTypeReference<List<ExtensionConfigurationUpsertResult>>() {
          })
        .block();

      informAboutMissingVersionBumps(extensionConfigurationUpsertResultResponseExtractor.mapResult(result));

      log.debug("Successfully submitted available target enrichment rules.");
      // Set only after success; on failure the old value stays and the next registration retries.
      this.lastTargetEnrichmentRuleSubmitted = submissionTs;
    } catch (final Exception ex) {
      // Errors are logged and not rethrown, so a failed submission never reaches the executor.
      handleError(ex);
    }
  }

  private SubmitTargetEnrichmentRuleRequest createRequest(UUID agentId, Collection<TargetEnrichmentRule> targetEnrichmentRules) {
    return new SubmitTargetEnrichmentRuleRequest(
      agentId,
      targetEnrichmentRules.stream()
        .map(mapper::mapTargetEnrichmentRule)
        .collect(Collectors.toSet())
    );
  }

  /**
   * Logs a failed submission; the stack trace is only logged with debug logging enabled.
   *
   * @param ex the given exception.
   */
  private void handleError(Throwable ex) {
    // A rate-limit reply is expected and logged at debug, since the next registration retries.
    if (ex instanceof WebClientResponseException.TooManyRequests) {
      log.debug("Too many registration requests to server, retrying next time.");
    } else {
      if (log.isDebugEnabled()) {
        log.warn("Failed to submit rules", ex);
      } else {
        log.warn("Failed to submit rules: {}", ex.getMessage());
      }
    }
  }

  /**
   * Checks if the target enrichment rules have changed, since the last submission.
   *
   * @return true, if they have changed, false otherwise.
   */
  private boolean targetEnrichmentRulesChanged() {
    // True before any successful submission, or when the latest change is strictly after the
    // latest submission.
    return this.lastTargetEnrichmentRuleSubmitted == null
        || this.lastTargetEnrichmentRuleChange != null
            && this.lastTargetEnrichmentRuleChange.isAfter(lastTargetEnrichmentRuleSubmitted);
  }

  /**
   * Runs synchronously on the caller's thread, ignoring whether the rules changed.
   */
  public void retransmitTargetEnrichmentRules(UUID agentId) {
    submitTargetEnrichmentRules(agentId);
  }


  @Mapper
  public interface TargetEnrichmentRuleMapper {

    /**
     * Maps a registry rule to the shared API rule sent to the server.
     */
    com.altatro.shared.connector.api.discovery.targetenrichmentrules.TargetEnrichmentRule mapTargetEnrichmentRule(TargetEnrichmentRule tr);
  }

}
