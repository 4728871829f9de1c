/*
 * Keeps the current set of advice definitions fetched over HTTP and announces when it changes. A
 * scheduled timer and extension registration events both call updateInfo, which asks
 * HttpAdviceKitRestOperations for the full set, swaps it in only if it differs from the held one
 * and then publishes an AdviceChangedEvent; readers call getAdviceDefinitions.
 */
package com.altatro.advice.kit.domain;

import com.altatro.advice.registry.AdviceChangedEvent;
import com.altatro.advice.registry.AdviceDefinition;
import com.altatro.advice.registry.AdviceDefinitionRegistry;
import com.altatro.extensions.common.model.ExtensionRegistrationUpdateEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
public class HttpAdviceKitRegistry implements AdviceDefinitionRegistry {

  /**
   * Volatile so readers see the newest set swapped in by updateInfo without locking; it starts
   * empty, so a first fetch that returns no advice publishes no event.
   */
  private volatile Collection<AdviceDefinition> advice = new HashSet<>();
  private final HttpAdviceKitRestOperations restOperations;
  private final ApplicationEventPublisher publisher;

  public HttpAdviceKitRegistry(
      HttpAdviceKitRestOperations restOperations, ApplicationEventPublisher publisher) {
    this.restOperations = restOperations;
    this.publisher = publisher;
  }

  @EventListener
  public void onAutoDiscoveryUpdate(ExtensionRegistrationUpdateEvent ignored) {
    updateInfo();
  }

  /**
   * Runs again 300 seconds after the previous run ends unless the property overrides it;
   * synchronized so the timer and the event listener never fetch and swap at the same time.
   */
  @Scheduled(
      fixedDelayString = "${altatro.agent.advice.extensionsFetchIntervalInSeconds:300}",
      timeUnit = TimeUnit.SECONDS)
  public synchronized void updateInfo() {
    Set<AdviceDefinition> resultAdvice = restOperations.listAdvice();
    if (!Objects.equals(resultAdvice, advice)) {
      log.info("Refreshed {} advice extensions", resultAdvice.size());
      this.advice = resultAdvice;
      publisher.publishEvent(new AdviceChangedEvent());
    }
  }

  @Override
  public Collection<AdviceDefinition> getAdviceDefinitions() {
    return advice;
  }
}
