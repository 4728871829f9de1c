/*
 * Checks that a preflight execution canceled by the platform while its action blocks ends as
 * canceled: the listener's canceled callback fires and no exception is recorded.
 */
package com.altatro.preflight;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.common.CancelReason;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class PreflightActionExecutionTest {

  @Test
  void platformCancelOfAWaitingPreflightIsReportedAsCanceled() throws Exception {
    AtomicBoolean canceled = new AtomicBoolean();
    var execution =
        new PreflightActionExecution(UUID.randomUUID(), new WaitingPreflight(), "wait", "1", null);
    execution.addListener(
        new PreflightActionExecutionListener() {
          @Override
          public void canceled() {
            canceled.set(true);
          }
        });
    execution.startAndAwait();
    execution.cancel(CancelReason.CANCELED_BY_PLATFORM);
    execution.awaitEnd(5_000);

    // WaitingPreflight throws IllegalStateException when interrupted. A null here means that
    // failure, caused by the cancel, is not kept as the execution's exception.
    assertThat(execution.getException()).isNull();
    assertThat(canceled).isTrue();
  }

  /** Waits until interrupted, then fails. */
  private static class WaitingPreflight implements PreflightAction {
    @Override
    public void start(StartOptions startOptions) {}

    @Override
    public void waitForEnd(UUID id) {
      try {
        // Sixty seconds outlasts the 5-second awaitEnd, so the test finishes in time only if the
        // cancel interrupts this sleep.
        Thread.sleep(60_000);
      } catch (InterruptedException e) {
        throw new IllegalStateException("Interrupted.", e);
      }
    }

    @Override
    public void stop(UUID id, boolean stopped) {}

    @Override
    public String getId() {
      return "wait";
    }
  }
}
