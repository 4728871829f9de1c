package com.altatro.eventkit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.shared.connector.api.events.Event;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Platform events, read by the agent and forwarded to the stand-in extension's listener. */
class EventsWithStandInsTest extends AgentWithStandInsTest {
  private static final Duration WAIT = Duration.ofSeconds(90);

  @Test
  void listenerShowsAndPlatformEventsAreForwardedToIt() {
    await()
        .atMost(WAIT)
        .untilAsserted(
            () -> {
              JsonNode listeners =
                  getJson("/events/listeners");
              // singleElement makes the wait fail while there are no listeners, or more than one.
              assertThat(listeners)
                  .singleElement()
                  .satisfies(
                      l -> {
                        assertThat(l.path("endpoint").asText())
                            .isEqualTo("POST " + EXTENSION.baseUrl() + "/events/listener");
                        assertThat(l.path("listenTo").path(0).asText()).isEqualTo("*");
                      });
            });
    // A random id, so only the event added here can match.
    String id = UUID.randomUUID().toString();
    PLATFORM.addEvent(
        new Event(
            Instant.now(),
            "experiment.execution.completed",
            "{\"id\":\"%s\",\"name\":\"experiment.execution.completed\"}".formatted(id)));

    await()
        .atMost(WAIT)
        .until(() -> EXTENSION.events().stream().anyMatch(e -> e.path("id").asText().equals(id)));
  }
}
