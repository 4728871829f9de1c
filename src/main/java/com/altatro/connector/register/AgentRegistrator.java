/*
 * Registers the agent with the platform by POSTing its identifier to /agent and turns the reply or
 * failure into a RegistrationOutcome. It keeps the agent id assigned by the platform and a count
 * of consecutive failures. A success resets the count, and too many failures drop the stored id
 * and flag the outcome as changed. UnknownCommand entries are stripped from the reply before it is
 * returned, and success and error counters plus a time-to-first-registration timer go to the meter
 * registry. register blocks until the HTTP exchange finishes.
 */
package com.altatro.connector.register;

import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.shared.connector.api.register.Command;
import com.altatro.shared.connector.api.register.RegistrationRequestV2;
import com.altatro.shared.connector.api.register.RegistrationResponseV2;
import com.altatro.shared.connector.api.register.command.UnknownCommand;

import io.micrometer.core.instrument.MeterRegistry;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

public class AgentRegistrator {

  private static final Logger log = LoggerFactory.getLogger(AgentRegistrator.class);

  private final WebClient webClient;
  private final AgentIdentifierService agentIdentifierService;
  private final MeterRegistry meterRegistry;

  /**
   * Agent id from the last successful registration; null before the first success and after an
   * error-driven reset.
   */
  private final AtomicReference<UUID> agentId = new AtomicReference<>(null);
  private final AtomicInteger errorCount = new AtomicInteger(0);
  /**
   * Failures beyond this count clear the agent id; with the default of 3, the fourth consecutive
   * failure does.
   */
  private int maxErrorsBeforeAgentIdReset = 3;

  public AgentRegistrator(
      WebClient webClient,
      AgentIdentifierService agentIdentifierService,
      MeterRegistry meterRegistry) {

    this.webClient = webClient;
    this.agentIdentifierService = agentIdentifierService;
    this.meterRegistry = meterRegistry;
  }

  public RegistrationOutcome register() {
    try {
      var response =
          webClient
              .post()
              .uri(uriBuilder -> uriBuilder.path("/agent").build())
              .accept(MediaType.parseMediaType("application/vnd.altatro.agent.v2+json"))
              .body(BodyInserters.fromValue(new RegistrationRequestV2(agentIdentifierService.getAgentIdentifier())))
              .retrieve()
              .bodyToMono(RegistrationResponseV2.class)
              .blockOptional()
              .orElseThrow();

      log.trace("Registered agent as {}", response);
      meterRegistry.counter("agent.registration.success").increment();

      // A null command list is treated as empty.
      List<Command> commands = response.getCommands() == null ? List.of() : response.getCommands();
      List<Command> knownCommands = commands.stream().filter(c -> !(c instanceof UnknownCommand)).collect(Collectors.toList());
      if (knownCommands.size() != commands.size()) {
        log.info("Received {} commands from the platform out of which {} are supported. Please consider updating the agent.", commands.size(), knownCommands.size());
      }
      // The response is rebuilt with only the known commands, keeping the agent id and the pending
      // flag.
      response = new RegistrationResponseV2(response.getAgentId(), knownCommands, response.isPendingCommands());

      return handleResponse(response);
    } catch (Exception ex) {
      meterRegistry.counter("agent.registration.error").increment();
      return handleError(ex);
    }
  }

  private RegistrationOutcome handleResponse(final RegistrationResponseV2 registration) {
    errorCount.set(0);

    // No id is held on the first success or after a reset, so the time since JVM start is recorded
    // in both cases.
    if (agentId.get() == null) {
      long jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
      meterRegistry.timer("agent.registration.time_to_first_registration")
          .record(Duration.between(Instant.ofEpochMilli(jvmStartTime), Instant.now()));
    }

    UUID oldAgentId = agentId.getAndSet(registration.getAgentId());
    // Changed is true when the stored id differs, for example null to a new id on the first
    // registration, or a different id sent by the platform.
    boolean registrationChanged = !Objects.equals(oldAgentId, registration.getAgentId());
    if (registrationChanged) {
      log.info("Successfully registered as agent '{}'", registration.getAgentId());
    } else {
      log.trace("Successfully registered as agent '{}'", registration.getAgentId());
    }
    return RegistrationOutcome.success(registration, registrationChanged, registration.isPendingCommands());
  }

  private RegistrationOutcome handleError(final Throwable exception) {
    if (exception instanceof WebClientResponseException.TooManyRequests) {
      log.debug("Too many registration requests to server, retrying next time.");
      // Rate limiting returns before the error counter is touched, so 429 replies never lead to an
      // id reset.
      return RegistrationOutcome.failed(false);
    } else if (exception instanceof WebClientResponseException responseException) {
      log.warn("Failed to register agent: {} - {}", responseException.getStatusCode(), responseException.getResponseBodyAsString());
    } else {
      log.warn("Failed to register agent: {}", exception.getMessage());
    }

    // The id is cleared only once the count passes the limit, and changed is true only for the
    // failure that clears a non-null id. With a limit of 3, failures one to three report false,
    // the fourth clears the id and reports true, and later ones report false until a success
    // resets the count.
    boolean registrationChanged =
        errorCount.incrementAndGet() > maxErrorsBeforeAgentIdReset && agentId.getAndSet(null) != null;
    return RegistrationOutcome.failed(registrationChanged);
  }

  UUID getAgentId() {
    return agentId.get();
  }

  public void setMaxErrorsBeforeAgentIdReset(int maxErrorsBeforeAgentIdReset) {
    this.maxErrorsBeforeAgentIdReset = maxErrorsBeforeAgentIdReset;
  }
}
