/*
 * Checks two rules of AsyncItemProcessor running on a SimpleAsyncTaskExecutor. An item equal to
 * one still waiting in the queue is refused, and items are consumed one at a time even under
 * concurrent adds. The first test uses latches to hold the consumer on "a" while it adds more
 * items. The second test tracks how many consumer calls overlap.
 */
package com.altatro.connector.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.IntStream;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

class AsyncItemProcessorTest {

  @Test
  void dropsAnItemThatIsAlreadyQueued() throws Exception {
    List<String> consumed = new CopyOnWriteArrayList<>();
    CountDownLatch busy = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // Counts down once per consumed item: a, b and c.
    CountDownLatch done = new CountDownLatch(3);
    var processor =
        new AsyncItemProcessor<String>(
            new SimpleAsyncTaskExecutor(),
            item -> {
              busy.countDown();
              // Blocks the consumer on "a" until the queue state below has been checked.
              await(release);
              consumed.add(item);
              done.countDown();
            });

    assertThat(processor.add("a")).isTrue();
    // Waits until "a" is inside the consumer, so the adds that follow meet a busy processor.
    assertThat(busy.await(5, TimeUnit.SECONDS)).isTrue();
    assertThat(processor.add("b")).isTrue();
    assertThat(processor.add("b")).isFalse();
    assertThat(processor.add("c")).isTrue();
    // Only b and c are counted; "a" has already left the queue for the consumer.
    assertThat(processor.getQueueSize()).isEqualTo(2);
    release.countDown();

    assertThat(done.await(5, TimeUnit.SECONDS)).isTrue();
    assertThat(consumed).containsExactly("a", "b", "c");
    // once consumed, the same item is taken again
    assertThat(processor.add("b")).isTrue();
  }

  @Test
  void processesEveryItemOneAtATimeWhenAddedConcurrently() throws InterruptedException {
    AtomicInteger running = new AtomicInteger();
    AtomicInteger maxRunning = new AtomicInteger();
    AsyncItemProcessor<Integer> processor =
        new AsyncItemProcessor<>(new SimpleAsyncTaskExecutor(), item -> {
          // accumulateAndGet keeps the largest number of consumer calls seen running at once.
          maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
          // The short pause widens the window in which a second consumer call could overlap.
          LockSupport.parkNanos(10_000);
          running.decrementAndGet();
        });
    List<Thread> adders =
        IntStream.range(0, 2)
            .mapToObj(first -> Thread.ofPlatform().start(() -> {
              // The two threads add the even and the odd numbers below 20 000, so no value is
              // added twice.
              for (int i = first; i < 20_000; i += 2) {
                processor.add(i);
              }
            }))
            .toList();
    for (Thread adder : adders) {
      adder.join();
    }

    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() -> processor.getQueueSize() == 0);
    // A maximum of 1 means no two items were ever consumed at the same time.
    assertThat(maxRunning).hasValue(1);
  }

  /**
   * Returns after at most 5 seconds even if never released; on interrupt it sets the thread's
   * interrupt flag again.
   */
  private static void await(CountDownLatch latch) {
    try {
      latch.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
