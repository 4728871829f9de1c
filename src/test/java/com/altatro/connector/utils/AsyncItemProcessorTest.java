package com.altatro.connector.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

class AsyncItemProcessorTest {

  @Test
  void dropsAnItemThatIsAlreadyQueued() throws Exception {
    List<String> consumed = new CopyOnWriteArrayList<>();
    CountDownLatch busy = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    CountDownLatch done = new CountDownLatch(3);
    var processor =
        new AsyncItemProcessor<String>(
            new SimpleAsyncTaskExecutor(),
            item -> {
              busy.countDown();
              await(release);
              consumed.add(item);
              done.countDown();
            });

    assertThat(processor.add("a")).isTrue();
    assertThat(busy.await(5, TimeUnit.SECONDS)).isTrue();
    assertThat(processor.add("b")).isTrue();
    assertThat(processor.add("b")).isFalse();
    assertThat(processor.add("c")).isTrue();
    assertThat(processor.getQueueSize()).isEqualTo(2);
    release.countDown();

    assertThat(done.await(5, TimeUnit.SECONDS)).isTrue();
    assertThat(consumed).containsExactly("a", "b", "c");
    // once consumed, the same item is taken again
    assertThat(processor.add("b")).isTrue();
  }

  private static void await(CountDownLatch latch) {
    try {
      latch.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
