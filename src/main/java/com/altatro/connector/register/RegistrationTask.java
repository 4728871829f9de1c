/*
 * Runs agent registration repeatedly on a single scheduled thread, starting when the application
 * is ready and only if enabled. Each run calls AgentRegistrator.register and publishes a
 * RegistrationSuccessEvent or a RegistrationFailedEvent. It then derives the next delay: the
 * normal interval, a shorter one while commands are pending, or an exponential backoff with jitter
 * after failures. When that delay differs from the current period, the run cancels its own
 * schedule and installs a new one. errorCount counts failed runs here, independently of the
 * registrator's own counter.
 */
package com.altatro.connector.register;

import io.micrometer.core.instrument.util.NamedThreadFactory;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

public class RegistrationTask {

  private static final Logger log = LoggerFactory.getLogger(RegistrationTask.class);

  private final AgentRegistrator registrator;
  private final ApplicationEventPublisher publisher;

  private final AtomicInteger errorCount = new AtomicInteger(0);

  private Duration registerInterval = Duration.ofSeconds(10);
  private Duration registerIntervalPendingCommands = Duration.ofSeconds(2);
  private Duration maxBackoff = Duration.ofMinutes(3);
  private Duration jitter = Duration.ofSeconds(5);
  /**
   * Only the whole seconds are used, as the base of the exponential backoff.
   */
  private Duration backoffMultiplier = Duration.ofSeconds(3);
  private boolean enabled;

  private final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("registration-task"));

  private ScheduledFuture<?> registrationFuture = null;

  public RegistrationTask(AgentRegistrator registrator, ApplicationEventPublisher publisher) {
    this.registrator = registrator;
    this.publisher = publisher;
  }

  @EventListener(ApplicationReadyEvent.class)
  public void start() {
    if (enabled) {
      log.info("Register agent every {}", registerInterval);
      // The first run starts immediately, then repeats at the normal interval until a different
      // delay is computed.
      scheduleTask(0L, registerInterval.toMillis());
    } else {
      log.warn("Agent registration disabled");
    }
  }

  private void scheduleTask(final long initialDelay, final long period) {
    if (registrationFuture != null) {
      // Rescheduling happens from inside a running task, so cancel(true) interrupts the current
      // thread and the old schedule makes no further runs.
      registrationFuture.cancel(true);
    }

    registrationFuture =
        executor.scheduleWithFixedDelay(
            () -> {
              // A run on an interrupted thread does nothing, so a cancelled schedule cannot
              // register again.
              if (Thread.currentThread().isInterrupted()) {
                return;
              }

              try {
                long nextRegisterInterval = getNextRegisterInterval(register());
                // Reschedules only when the delay changes. A success at the normal 10 s interval
                // keeps the schedule, while pending commands (2 s) or a jittered backoff replace
                // it.
                if (nextRegisterInterval != period && !Thread.currentThread().isInterrupted()) {
                  scheduleTask(nextRegisterInterval, nextRegisterInterval);
                }
              } catch (Throwable e) {
                log.error("Error while registering", e);
              }
            },
            initialDelay,
            period,
            TimeUnit.MILLISECONDS);
  }

  @PreDestroy
  public void stop() {
    executor.shutdown();
  }

  private RegistrationOutcome register() {
    // Stays null when the registrator throws; getNextRegisterInterval treats null as a failure.
    RegistrationOutcome outcome = null;
    try {
      outcome = registrator.register();
      if (outcome.success()) {
        publisher.publishEvent(
            new RegistrationSuccessEvent(outcome.registration(), outcome.registrationChanged()));
      } else {
        publisher.publishEvent(new RegistrationFailedEvent());
      }
    } catch (Throwable e) {
      log.warn("Error while registering", e);
      publisher.publishEvent(new RegistrationFailedEvent());
    }
    return outcome;
  }

  long getNextRegisterInterval(final RegistrationOutcome outcome) {
    if (outcome == null || !outcome.success()) {
      // With the defaults, the base is 3 s raised to the failure count: 3, 9, 27, 81 and 243 s.
      // Capping at 180 s and flooring at the 10 s interval gives 10, 10, 27, 81 and 180 s, each
      // plus up to 5 s of jitter.
      Duration backOff =
          Duration.ofSeconds((long) Math.pow(backoffMultiplier.getSeconds(), errorCount.incrementAndGet()));
      long nextRegisterInterval =
          addJitter(ObjectUtils.max(ObjectUtils.min(backOff, maxBackoff), registerInterval).toMillis());
      log.info("Error while registering, next register in {}s.", nextRegisterInterval / 1000);
      return nextRegisterInterval;
    } else {
      errorCount.set(0);
      // A success clears the failure count and picks the 2 s interval when the platform reports
      // more commands pending.
      return outcome.pendingCommands() ? registerIntervalPendingCommands.toMillis() : registerInterval.toMillis();
    }
  }

  private long addJitter(final long millis) {
    long bound = jitter.toMillis();
    // Adds a random value in [0, jitter); a zero or negative jitter adds nothing.
    if (bound > 0) {
      return ThreadLocalRandom.current().nextLong(0, bound) + millis;
    }
    return millis;
  }

  public void setRegisterInterval(final Duration registerInterval) {
    this.registerInterval = registerInterval;
  }

  public void setRegisterIntervalPendingCommands(Duration registerIntervalPendingCommands) {
    this.registerIntervalPendingCommands = registerIntervalPendingCommands;
  }

  public void setMaxBackoff(final Duration maxBackoff) {
    this.maxBackoff = maxBackoff;
  }

  public void setBackoffMultiplier(Duration backoffMultiplier) {
    this.backoffMultiplier = backoffMultiplier;
  }

  public void setJitter(final Duration jitter) {
    this.jitter = jitter;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
