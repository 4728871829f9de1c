/*
 * Checks that a registration response mixing a known command with an unknown command type still
 * succeeds, and that only the known command is kept. A JDK HttpServer on a free loopback port
 * answers /agent with a fixed v2 vendor JSON body, and a real AgentRegistrator built with the
 * connector's WebClient factory reads it. The assertions cover success, the agent id, the
 * pendingCommands flag and the exact command list.
 */
package com.altatro.connector.register;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.shared.connector.api.discovery.TargetId;
import com.altatro.shared.connector.api.register.command.ResubmitTargetsCommand;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AgentRegistratorTest {
  private HttpServer platform;

  @AfterEach
  void stopPlatform() {
    platform.stop(0);
  }

  @Test
  void keepsOnlyTheCommandsThisAgentKnows() throws Exception {
    UUID agentId = UUID.randomUUID();
    // Has one ResubmitTargetsCommand and one "SomeFutureCommand" with an extra field; the
    // registrator must tolerate the second.
    byte[] response =
        """
        {"agentId": "%s", "pendingCommands": true, "commands": [
          {"type": "ResubmitTargetsCommand", "targets": [{"type": "host", "name": "h1"}]},
          {"type": "SomeFutureCommand", "level": 3}]}
        """
            .formatted(agentId)
            .getBytes(UTF_8);
    platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    platform.createContext(
        "/agent",
        exchange -> {
          // Reads the request body fully before the reply is written.
          exchange.getRequestBody().readAllBytes();
          exchange
              .getResponseHeaders()
              .set("Content-Type", "application/vnd.altatro.agent.v2+json");
          // The known byte length makes this a fixed-length response whose body is exactly these
          // bytes.
          exchange.sendResponseHeaders(200, response.length);
          exchange.getResponseBody().write(response);
          exchange.close();
        });
    platform.start();
    var webClient =
        ConnectivityConfiguration.createWebClient(
            Duration.ofSeconds(5), "http://127.0.0.1:" + platform.getAddress().getPort(), null);
    var registrator =
        new AgentRegistrator(
            webClient, new AgentIdentifierService("agent-7"), new SimpleMeterRegistry());

    RegistrationOutcome outcome = registrator.register();

    assertThat(outcome.success()).isTrue();
    assertThat(outcome.getAgentId()).isEqualTo(agentId);
    assertThat(outcome.pendingCommands()).isTrue();
    // containsExactly with only the resubmit command shows the unknown command type was dropped
    // and did not fail the response.
    assertThat(outcome.registration().getCommands())
        .containsExactly(new ResubmitTargetsCommand(List.of(new TargetId("host", "h1"))));
  }
}
