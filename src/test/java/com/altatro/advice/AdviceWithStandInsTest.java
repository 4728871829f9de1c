/*
 * Against the agent of AgentWithStandInsTest, waits until GET /advice/definition lists
 * StubExtension's advice with its assessment query, and until the platform has received at least
 * one definitions submission containing it. It then queues a ResubmitAdviceCommand and waits for
 * the count of such submissions to rise.
 */
package com.altatro.advice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.shared.connector.api.register.command.ResubmitAdviceCommand;
import com.altatro.stubs.extension.StubExtension;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/** The stand-in extension's advice definition, shown by the agent and sent to the platform. */
class AdviceWithStandInsTest extends AgentWithStandInsTest {
  private static final Duration WAIT = Duration.ofSeconds(90);
  private static final String ADVICE_ID = StubExtension.FILE_TYPE + ".advice.empty-file";

  @Test
  void adviceShowsReachesThePlatformAndIsResentOnCommand() {
    // untilAsserted retries the whole block until both assertions pass in the same attempt, or
    // until WAIT runs out.
    await()
        .atMost(WAIT)
        .untilAsserted(
            () -> {
              JsonNode shown =
                  getJson("/advice/definition");
              assertThat(shown)
                  .anySatisfy(
                      a -> {
                        assertThat(a.path("id").asText()).isEqualTo(ADVICE_ID);
                        assertThat(
                                a.path("status")
                                    .path("actionNeeded")
                                    .path("assessmentQuery")
                                    .asText())
                            .isEqualTo(StubExtension.FILE_TYPE + ".empty=\"true\"");
                      });
              assertThat(sent()).isNotZero();
            });
    // Baseline count; the wait below ends as soon as at least one more matching submission
    // arrives.
    long before = sent();
    PLATFORM.queueCommand(new ResubmitAdviceCommand());
    await().atMost(WAIT).until(() -> sent() > before);
  }

  /** How many advice submissions to the platform held the stand-in's advice. */
  private static long sent() {
    // Counts request bodies rather than advice entries, so a body that lists the advice more than
    // once still counts once.
    return PLATFORM.receivedBodies("/agent/advice/definitions").stream()
        .filter(
            b ->
                StreamSupport.stream(b.path("advice").spliterator(), false)
                    .anyMatch(a -> a.path("id").asText().equals(ADVICE_ID)))
        .count();
  }
}
