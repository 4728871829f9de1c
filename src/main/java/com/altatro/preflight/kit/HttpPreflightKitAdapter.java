/*
 * Adapts one HTTP-described preflight to the PreflightAction contract. The constructor picks one
 * description from the supplied set. Start posts through the REST operations and then marks the
 * action running. WaitForEnd polls the status endpoint at the described interval until the action
 * completes, the running flag is cleared, or the thread is interrupted. Stop clears the flag first
 * and then calls cancel if the description has a cancel endpoint, which is what lets a pending
 * waitForEnd leave its loop.
 */
package com.altatro.preflight.kit;

import com.altatro.common.Listeners;
import com.altatro.extensions.common.model.ExtensionIds;
import com.altatro.preflight.PreflightAction;
import com.altatro.preflight.PreflightActionException;
import com.altatro.preflight.apimodel.StatusResponse;

import io.opentelemetry.api.trace.Span;

import jakarta.validation.constraints.NotEmpty;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPreflightKitAdapter implements PreflightAction {
  private static final Logger log = LoggerFactory.getLogger(HttpPreflightKitAdapter.class);

  @NotEmpty
  private final Set<HttpPreflightKitDescription> implementations;
  private final HttpPreflightKitRestOperations restOperations;
  /**
   * Set by start and cleared by stop. WaitForEnd checks it before each poll, so a stop ends the
   * wait within one interval.
   */
  private final AtomicBoolean running = new AtomicBoolean();
  private final HttpPreflightKitDescription implementation;

  private final Listeners listeners = Listeners.NOOP;

  public HttpPreflightKitAdapter(Set<HttpPreflightKitDescription> implementations, String preflightActionId, String preflightActionVersion, HttpPreflightKitRestOperations restOperations) {
    this.implementations = implementations;
    // This must come after the set is assigned, because getImplementation streams over the
    // implementations field.
    this.implementation = getImplementation(preflightActionId, preflightActionVersion);
    this.restOperations = restOperations;
  }


  @Override
  public void start(PreflightAction.StartOptions options) {
    // Tags the current trace span with the extension ID derived from the start URL.
    Span.current().setAttribute("preflight.extension.implementation", ExtensionIds.getExtensionId(implementation.getStart().getUrl()));
    restOperations.start(
            implementation,
            options.preflightActionExecutionId(),
            options.experimentExecution()
    );
    // This is set only after the start call returns. If start throws, the flag stays false and
    // waitForEnd returns at once.
    running.set(true);
  }

  /**
   * First looks for an exact ID and version match. If there is none, it accepts any description
   * with the same ID, whatever its version. For example, a request for x:2 when only x:1 is
   * registered returns x:1. The set is searched with findAny, so when several descriptions
   * qualify, which one is chosen is unspecified.
   */
  private HttpPreflightKitDescription getImplementation(String preflightActionId, String preflightActionVersion) {
      Optional<HttpPreflightKitDescription> implementationMatchingDiscoveryInformation = implementations.stream()
              .filter(i -> i.getMetadata().getId().equals(preflightActionId) && i.getMetadata().getVersion().equals(preflightActionVersion))
              .findAny();
      if (implementationMatchingDiscoveryInformation.isEmpty()) {
          log.debug("No implementation matching found for {}:{}", preflightActionId, preflightActionVersion);
          implementationMatchingDiscoveryInformation = implementations.stream()
              .filter(i -> i.getMetadata().getId().equals(preflightActionId))
              .findAny();
          if (implementationMatchingDiscoveryInformation.isEmpty()) {
              log.debug("No implementation matching found for {}", preflightActionId);
              // Reached only when no description carries the requested ID, whatever its version.
              throw new PreflightActionException("No preflight found with ID '%s'.".formatted(preflightActionId));
          }
      }

      if (log.isDebugEnabled()) {
          log.debug("Found an preflight implementation for '{}:{}' matching '{}'.", preflightActionId, preflightActionVersion, implementationMatchingDiscoveryInformation.get());
      }
      return implementationMatchingDiscoveryInformation.get();
  }


  @Override
  public void waitForEnd(UUID preflightActionExecutionId) {
    Supplier<Boolean> waitingTimer = createWaitingTimer(implementation.getStatusCheckInterval());
    boolean actionCompleted = false;
    while (!actionCompleted && running.get() && !Thread.currentThread().isInterrupted()) {
      // The timer sleeps one interval and always yields false, so completion can only come from
      // the status response.
      actionCompleted = waitingTimer.get();
      // Without a status endpoint, the loop keeps sleeping until stop clears the flag or the
      // thread is interrupted.
      if (!actionCompleted && implementation.getStatus() != null) {
        StatusResponse statusResponse = restOperations.status(implementation, preflightActionExecutionId);
        actionCompleted = statusResponse.isCompleted();
        // The error is checked after completion is read, so a response that is both completed and
        // failed still throws.
        if (statusResponse.getError() != null) {
          log.error("Error during preflight action execution: {}", statusResponse.getError());
          throw new PreflightActionException("Error during preflight action execution: %s".formatted(statusResponse.getError()));
        }
      }
    }
  }


  private Supplier<Boolean> createWaitingTimer(Duration interval) {
    // Falls back to 5 seconds when the description gives no interval.
    Duration waitInterval = interval == null ? Duration.ofSeconds(5) : interval;

    return () -> {
      waitFor(waitInterval);
      return false;
    };
  }

  private static void waitFor(Duration duration) {
    // Negative durations skip the sleep. Zero sleeps for 0 ms and returns immediately.
    if (duration == null || duration.isNegative()) {
      return;
    }

    try {
      Thread.sleep(duration.toMillis());
    } catch (InterruptedException e) {
      // Restores the interrupt flag so that the loop condition in waitForEnd sees it and stops
      // polling.
      Thread.currentThread().interrupt();
      log.trace("Interrupted during waitFor");
    }
  }

  @Override
  public void stop(UUID preflightActionExecutionId, boolean canceled) {
    // The flag is cleared before cancel, so the wait loop ends whether or not a cancel endpoint
    // exists or the cancel call fails.
    running.set(false);

    if (implementation.getCancel() != null) {
      restOperations.cancel(implementation, listeners, preflightActionExecutionId, canceled);
    }
  }

  @Override
  public String getId() {
    return implementation.getId();
  }

  @Override
  public String toString() {
    // Lists the extension ID of every candidate description, sorted so that the output does not
    // depend on set iteration order.
    final String extensionIds = implementations.stream().map(i -> ExtensionIds.getExtensionId(i.getStart().getUrl())).sorted().collect(Collectors.joining(", "));
    return "HttpPreflightKitAdapter{" + getId() + ", " + extensionIds + "}";
  }
}
