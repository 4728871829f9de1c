/*
 * Keeps an estimate, in milliseconds, of how far the server clock runs ahead of the local one, and
 * now() returns local time plus that offset. activate starts a virtual thread that calls
 * updateTimeDiff every five minutes until deactivate clears the running flag and interrupts it.
 * Each update takes three measurements through fetchTimeDiff, whose WebClient carries the
 * addTimings filter that stamps local send and receive times onto each response as headers.
 */
package com.altatro.connector.agent;

import com.altatro.common.SyncedTime;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFunction;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
public class ServerSyncedTime implements SyncedTime {

  private long difference;
  private final WebClient webClient;
  private Thread serverSyncedTimeThread;
  private final AtomicBoolean running = new AtomicBoolean(false);

  public ServerSyncedTime(WebClient webClient, MeterRegistry meterRegistry) {
    this.webClient = webClient.mutate().filters(f -> f.add(ServerSyncedTime::addTimings)).build();
    // Publishes the current offset as the time-sync.diff gauge, read through getDifference.
    meterRegistry.gauge("time-sync.diff", this, ServerSyncedTime::getDifference);
  }

  @PostConstruct
  public void activate() {
    this.running.set(true);
    this.serverSyncedTimeThread =
        Thread.ofVirtual()
            .name("timesync-task")
            .start(
                () -> {
                  // auto-retry in case if a single iteration fails
                  while (this.running.get() && !Thread.currentThread().isInterrupted()) {
                    try {
                      updateTimeDiff();
                      try {
                        // An interrupt during this sleep sets the flag again, so the loop
                        // condition ends the thread.
                        Thread.sleep(Duration.ofMinutes(5));
                      } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        log.trace("Server time sync thread interrupted", e);
                      }
                    } catch (Throwable e) {
                      log.error("Server time sync failed.", e);
                    }
                  }
                });
  }

  @PreDestroy
  public void deactivate() {
    this.running.set(false);
    if (this.serverSyncedTimeThread != null) {
      this.serverSyncedTimeThread.interrupt();
      this.serverSyncedTimeThread = null;
    }
  }

  void updateTimeDiff() {
    try {
      // concatMap runs the three requests one after another and toStream blocks until they finish;
      // the mean is truncated to whole milliseconds, or 0 if none arrive. On failure the
      // assignment is skipped and the previous offset stays in use.
      difference = (long) Flux.range(0, 3)
          .concatMap(i -> fetchTimeDiff())
          .toStream()
          .mapToLong(l -> l)
          .average().orElse(0);
      if (difference > 5_000) {
        log.info("Server time sync clock difference: {}", difference);
      } else {
        log.trace("Server time sync clock difference: {}", difference);
      }
    } catch (Exception exception) {
      if (exception instanceof WebClientResponseException responseException) {
        log.warn("Server time sync failed: {} - {}", responseException.getStatusCode(), responseException.getResponseBodyAsString());
      } else if (exception instanceof WebClientRequestException requestException) {
        log.warn("Server time sync failed: {}", requestException.getMessage());
      } else {
        log.warn("Server time sync failed.", exception);
      }
    }
  }

  Mono<Long> fetchTimeDiff() {
    return webClient.get().uri("/agent/time").retrieve().toEntity(String.class).map(r -> {
      // A missing header or a non-numeric body makes parseLong throw, which updateTimeDiff logs.
      long original = Long.parseLong(r.getHeaders().getFirst("X-INTERNAL-SENT-TIME"));
      long returned = Long.parseLong(r.getHeaders().getFirst("X-INTERNAL-RECEIVED-TIME"));
      long server = Long.parseLong(r.getBody());
      // Example: sent at local 1000, server reads 1600, received at local 1200, so sending 600,
      // receiving -400, roundtrip 200, oneway 100, diff 500: the server is taken as 500 ms ahead,
      // assuming equal transit both ways.
      long sending = server - original;
      long receiving = returned - server;
      long roundtrip = sending + receiving;
      long oneway = roundtrip / 2;
      long diff = sending - oneway;
      log.trace("Server time sync clock difference single measurement: {}", diff);
      return diff;
    });
  }

  protected long getDifference() {
    return difference;
  }

  @Override
  public Instant now() {
    return Instant.now().plus(difference, ChronoUnit.MILLIS);
  }

  /**
   * The context entry is written when the exchange is subscribed, so sentTime is the local time
   * before the request, and receivedTime is read when the response arrives; both become headers
   * for fetchTimeDiff.
   */
  private static Mono<ClientResponse> addTimings(ClientRequest request, ExchangeFunction next) {
    return next.exchange(request).flatMap(response -> {
      long receivedTime = System.currentTimeMillis();
      return Mono.deferContextual(ctx -> {
        Long sentTime = ctx.get("sentTime");
        return Mono.just(response.mutate()
            .header("X-INTERNAL-SENT-TIME", sentTime.toString())
            .header("X-INTERNAL-RECEIVED-TIME", String.valueOf(receivedTime))
            .build());
      });
    }).contextWrite(context -> context.put("sentTime", System.currentTimeMillis()));
  }
}
