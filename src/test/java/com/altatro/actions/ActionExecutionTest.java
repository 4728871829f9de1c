/*
 * Unit tests for ActionExecution, driven by an inner action that records the wait duration it
 * receives and whether it was stopped. That record lives in the two fields the tests share with
 * the action. Each test builds an execution whose config holds only a duration string. The cases
 * check how ISO-8601 and short forms become a Duration, and how a bad form becomes an
 * ActionException while stop still runs. A third case checks that a platform cancel during the
 * wait reaches listeners as canceled. JUnit creates a new instance per test, so the recorded
 * fields start empty in each one.
 */
package com.altatro.actions;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.common.CancelReason;
import com.altatro.shared.connector.api.execution.ExecutionContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ActionExecutionTest {
  private final AtomicReference<Duration> waitedFor = new AtomicReference<>();
  private final AtomicBoolean stopped = new AtomicBoolean();

  @Test
  void waitsForTheConfiguredDurationInBothForms() throws Exception {
    // "PT1.5S" is the ISO-8601 form of 1.5 seconds, so waitForEnd must receive 1500 ms.
    assertThat(run("PT1.5S").getException()).isNull();
    assertThat(waitedFor.get()).isEqualTo(Duration.ofMillis(1500));

    // The short form "10s" must give the same result as its ISO equivalent, ten seconds.
    assertThat(run("10s").getException()).isNull();
    assertThat(waitedFor.get()).isEqualTo(Duration.ofSeconds(10));
  }

  @Test
  void badDurationFailsTheActionAndStillStopsIt() throws Exception {
    ActionExecution execution = run("10x");

    assertThat(execution.getException())
        .isInstanceOf(ActionException.class)
        .hasMessage("Duration `10x` could not be parsed.");
    // Null shows waitForEnd was never reached, because parsing failed first.
    assertThat(waitedFor.get()).isNull();
    assertThat(stopped).isTrue();
  }

  @Test
  void platformCancelOfAWaitingActionIsReportedAsCanceled() throws Exception {
    AtomicBoolean canceled = new AtomicBoolean();
    ActionExecution execution = execution("1h");
    execution.addListener(
        new ActionExecutionListener() {
          @Override
          public void canceled() {
            canceled.set(true);
          }
        });
    // The action is started and awaited first, so the cancel arrives while waitForEnd is in its
    // one-hour sleep. The five-second awaitEnd then passes only if the cancel cuts that sleep
    // short.
    execution.startAndAwait();
    execution.cancel(CancelReason.CANCELED_BY_PLATFORM);
    execution.awaitEnd(5_000);

    // A platform cancel must not be recorded as an exception on the execution.
    assertThat(execution.getException()).isNull();
    assertThat(canceled).isTrue();
  }

  /**
   * Runs to the end with a 5000 ms cap; callers read getException afterwards instead of catching
   * anything.
   */
  private ActionExecution run(String duration) throws InterruptedException {
    var execution = execution(duration);
    execution.start();
    execution.awaitEnd(5_000);
    return execution;
  }

  /**
   * Builds an execution for host h1 with empty attributes; only the duration config differs
   * between tests.
   */
  private ActionExecution execution(String duration) {
    JsonNode config = JsonNodeFactory.instance.objectNode().put("duration", duration);
    return new ActionExecution(
            UUID.randomUUID(),
            new ExecutionContext("EXP-1", null, 1L, null),
            "host",
            "h1",
            TargetAttributes.EMPTY,
            new WaitingAction(),
            config);
  }

  /** Records the duration it was asked to wait for; ends at once unless asked for an hour. */
  private class WaitingAction implements Action<JsonNode, Void> {
    @Override
    public void start(StartOptions<JsonNode, Void> options) {}

    @Override
    public void waitForEnd(UUID id, Void state, Duration duration, Consumer<Void> checkpoint) {
      waitedFor.set(duration);
      // toHours is 0 for 1.5 s and for 10 s, so those calls return at once; only the "1h" case
      // sleeps.
      if (duration.toHours() > 0) {
        try {
          Thread.sleep(duration);
        } catch (InterruptedException e) {
          // Turns the interrupt of the long sleep into an action failure.
          throw new ActionException("Interrupted.");
        }
      }
    }

    @Override
    public void stop(UUID id, Void state, boolean rollback) {
      stopped.set(true);
    }

    @Override
    public String getId() {
      return "wait";
    }

    @Override
    public String getTargetType() {
      return null;
    }

    @Override
    public TimeControl getTimeControl() {
      return TimeControl.BY_AGENT;
    }

    @Override
    public Kind getKind() {
      return Kind.ATTACK;
    }

    @Override
    public Class<JsonNode> getConfigClass() {
      return JsonNode.class;
    }

    @Override
    public Class<Void> getStateClass() {
      // The state type is Void, so every state argument passed to this action can only be null.
      return Void.class;
    }
  }
}
