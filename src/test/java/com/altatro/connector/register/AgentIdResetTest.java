/*
 * Checks how AgentRegistrator keeps and drops the agent id when registrations fail in a row.
 * startPlatform runs before each test and binds a local Reactor Netty server on a free port. Its
 * POST /agent route answers 200 with a JSON body carrying the fixed agentId, or the bare value of
 * the status field otherwise. It then builds a registrator aimed at that server, and stopPlatform
 * disposes the server after each test. The test flips the status field between calls to register()
 * and reads registrationChanged() and getAgentId() after each call.
 */
package com.altatro.connector.register;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.connector.utils.AgentIdentifierService;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/** The id reset rule, against a platform that answers registrations with a status it is given. */
class AgentIdResetTest {
  /**
   * The id the server hands out; the test expects to get this exact value back after the reset.
   */
  private final UUID agentId = UUID.randomUUID();
  /**
   * The handler reads this for every request, so a set() between two register() calls changes the
   * very next answer.
   */
  private final AtomicInteger status = new AtomicInteger(200);
  private DisposableServer platform;
  private AgentRegistrator registrator;

  @BeforeEach
  void startPlatform() {
    // request.receive().then(...) drains the request body before replying; the reply is chosen
    // when the request arrives, not when the server is bound.
    platform =
        HttpServer.create()
            .host("127.0.0.1")
            .port(0)
            .route(
                routes ->
                    routes.post(
                        "/agent",
                        (request, response) ->
                            request
                                .receive()
                                .then(
                                    status.get() == 200
                                        ? response
                                            .header("Content-Type", "application/json")
                                            .sendString(
                                                Mono.just(
                                                    "{\"agentId\": \"%s\", \"commands\": []}"
                                                        .formatted(agentId)))
                                            .then()
                                        : response.status(status.get()).send())))
            .bindNow();
    // The base URL is built from the port the server actually bound, so the client reaches only
    // this server.
    registrator =
        new AgentRegistrator(
            ConnectivityConfiguration.createWebClient(
                Duration.ofSeconds(5), "http://127.0.0.1:" + platform.port(), null),
            new AgentIdentifierService("agent-reset"),
            new SimpleMeterRegistry());
  }

  @AfterEach
  void stopPlatform() {
    platform.disposeNow();
  }

  @Test
  void dropsTheIdOnTheFourthFailureInARowAndTakesItAgainOnSuccess() {
    // The first success moves the registrator from no id to the platform's id, which counts as a
    // change.
    assertThat(registrator.register().registrationChanged()).isTrue();

    status.set(500);
    // Three 500s in a row: no change is reported and the id is kept.
    for (int i = 0; i < 3; i++) {
      assertThat(registrator.register().registrationChanged()).isFalse();
    }
    assertThat(registrator.getAgentId()).isEqualTo(agentId);

    // The fourth failure in a row drops the id, so this call reports a change.
    assertThat(registrator.register().registrationChanged()).isTrue();
    assertThat(registrator.getAgentId()).isNull();

    status.set(200);
    // The next success takes the same id again, which is again a change from null.
    assertThat(registrator.register().registrationChanged()).isTrue();
    assertThat(registrator.getAgentId()).isEqualTo(agentId);
  }
}
