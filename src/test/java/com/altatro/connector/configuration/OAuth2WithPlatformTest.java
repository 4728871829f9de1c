/*
 * Starts a separate agent application context for each case, signed in through OAuth2 against a
 * PlatformStub that also acts as the issuer, and checks what that sign-in puts on HTTP and RSocket
 * calls. start saves the static RsocketCommunicationWrapper fields first and builds the context
 * with its own Netty resources and no logging system. It wraps the context in an Agent whose close
 * shuts the context and then puts those fields back; start puts them back itself if the context
 * fails to start. Each case opens the platform before the agent in one try-with-resources, so the
 * agent is closed first.
 */
package com.altatro.connector.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.altatro.AltatroAgentApplication;
import com.altatro.connector.register.RegistrationFailedEvent;
import com.altatro.connector.utils.RsocketCommunicationWrapper;
import com.altatro.stubs.platform.PlatformStub;
import com.altatro.stubs.platform.TokenEndpoint;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ReactorResourceFactory;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * OAuth2 sign-in (altatro.agent.auth.provider=OAUTH2) against the token endpoint and discovery
 * document of the platform stand-in. Each case starts an agent of its own (the shared one uses an
 * agent key) with a platform stand-in of its own, and closes both.
 */
class OAuth2WithPlatformTest {
  /**
   * Generous bound for every wait, since each case boots a full application context and waits for
   * its first calls to the platform.
   */
  private static final Duration WAIT = Duration.ofSeconds(60);
  /**
   * Secret for the cases that are expected to sign in; the refusal case passes a different one.
   */
  private static final String SECRET = "stub-agent-secret";

  static {
    try {
      // The shared harness sets ALTATRO_AGENT_STATE_PATH, which the state store reads once per
      // JVM; it must be set before this class's agent loads that store.
      Class.forName("com.altatro.AgentWithStandInsTest");
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * JUnit gives each case a fresh directory, passed as altatro.agent.state.path, so one agent's
   * stored state does not reach the next.
   */
  @TempDir Path state;

  @Test
  void httpAndRSocketCallsCarryTheIssuedBearerToken() throws Exception {
    // The issuer is the platform's own base URL, so the agent resolves the OpenID configuration
    // and obtains tokens from that same server.
    try (var platform = PlatformStub.start(0, 0, null);
        var agent = start(platform, SECRET, platform.baseUrl(), event -> {})) {
      // Waiting for the first /agent/meta request means sign-in has already happened by the time
      // the headers are read.
      await().atMost(WAIT).until(() -> !platform.received("/agent/meta").isEmpty());
      var headers = platform.received("/agent/meta").getFirst().headers();
      // The agent key header must be absent, and the bearer value must be one the token endpoint
      // issued; substring(7) drops the seven characters of "Bearer ".
      assertThat(headers).doesNotContainKey("X-Agent-Key");
      assertThat(headers.get("Authorization")).startsWith("Bearer ");
      assertThat(TokenEndpoint.issued(headers.get("Authorization").substring(7))).isTrue();

      // An empty experiment makes the agent talk over RSocket; once it completes, the metadata the
      // agent sent is read back from the platform's /stub/experiments endpoint.
      long id = platform.queueExperiment("{}");
      await().atMost(WAIT).until(() -> platform.state(id).equals("COMPLETED"));
      String rsocket = get(platform.baseUrl() + "/stub/experiments/" + id)
          .path("agentMetadata").path("Authorization").asText();
      assertThat(rsocket).startsWith("Bearer ");
      assertThat(TokenEndpoint.issued(rsocket.substring(7))).isTrue();
    }
  }

  @Test
  void refusedClientIsNotSignedIn() {
    // Filled from the listener, which can run on another thread, hence the copy-on-write list.
    List<Object> failures = new CopyOnWriteArrayList<>();
    try (var platform = PlatformStub.start(0, 0, null);
        var agent = start(platform, "wrong-secret", platform.baseUrl(), event -> {
          // RegistrationFailedEvent is published as a plain object, so Spring delivers it wrapped
          // in a PayloadApplicationEvent; only those payloads are counted.
          if (event instanceof PayloadApplicationEvent<?> p && p.getPayload() instanceof RegistrationFailedEvent) {
            failures.add(p.getPayload());
          }
        })) {
      await().atMost(WAIT).until(() -> !failures.isEmpty());
      // Nothing received on /agent shows the refused agent never got as far as registering.
      assertThat(platform.received("/agent")).isEmpty();
    }
  }

  @Test
  void unreachableIssuerStopsTheStart() throws IOException {
    String closed;
    // Binding port 0 and closing the socket again yields a local port with nothing listening, used
    // as an issuer that refuses connections.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = "http://127.0.0.1:" + socket.getLocalPort();
    }
    try (var platform = PlatformStub.start(0, 0, null)) {
      // Startup is expected to fail while resolving the issuer; close is chained only so that a
      // context that did start is not left running.
      assertThatThrownBy(() -> start(platform, SECRET, closed, event -> {}).close())
          .hasStackTraceContaining("Unable to resolve the OpenID Configuration with the provided Issuer");
    }
  }

  /**
   * An agent signed in through OAuth2. It leaves the JVM's logging alone (the shared agent's log
   * appenders must stay attached) and gives the static RSocket wrapper back to whoever had it.
   */
  private Agent start(PlatformStub platform, String secret, String issuer, ApplicationListener<?> listener) {
    // The wrapper keeps these in static fields shared with the other agent in this JVM; they are
    // read now so they can be handed back once this agent is gone.
    Object mapper = ReflectionTestUtils.getField(RsocketCommunicationWrapper.class, "objectMapper");
    Object meters = ReflectionTestUtils.getField(RsocketCommunicationWrapper.class, "meterRegistry");
    Runnable restore = () -> RsocketCommunicationWrapper.init((ObjectMapper) mapper, (MeterRegistry) meters);
    // setProperty returns the previous value, which the finally block restores, or clears when
    // there was none.
    String logging = System.setProperty(LoggingSystem.SYSTEM_PROPERTY, LoggingSystem.NONE);
    try {
      // No JVM shutdown hook, since Agent.close shuts the context; the listener is added before
      // run so it also sees events raised during startup.
      return new Agent(
          new SpringApplicationBuilder(AltatroAgentApplication.class, OwnNettyResources.class)
              .registerShutdownHook(false)
              .listeners(listener)
              .run(
                  "--server.address=127.0.0.1",
                  "--server.port=0",
                  "--ALTATRO_AGENT_REGISTER_URL=" + platform.baseUrl(),
                  "--ALTATRO_AGENT_REGISTER_INTERVAL=1s",
                  "--altatro.agent.auth.provider=OAUTH2",
                  "--altatro.agent.auth.oauth2.client-id=stub-agent",
                  "--altatro.agent.auth.oauth2.client-secret=" + secret,
                  "--altatro.agent.auth.oauth2.issuer-uri=" + issuer,
                  "--altatro.agent.state.path=" + state,
                  "--altatro.agent.aws.account-id=000000000000"),
          restore);
    } catch (RuntimeException e) {
      // A failed start yields no Agent whose close could restore the wrapper fields, so it is done
      // here before rethrowing.
      restore.run();
      throw e;
    } finally {
      if (logging == null) {
        System.clearProperty(LoggingSystem.SYSTEM_PROPERTY);
      } else {
        System.setProperty(LoggingSystem.SYSTEM_PROPERTY, logging);
      }
    }
  }

  /**
   * Netty loops of the agent's own: closing an agent on the global ones would dispose them, and
   * with them the servers and clients of the shared agent and stand-ins in this JVM.
   */
  @Configuration(proxyBeanMethods = false)
  static class OwnNettyResources {
    @Bean
    ReactorResourceFactory reactorResourceFactory() {
      ReactorResourceFactory factory = new ReactorResourceFactory();
      // false gives this context its own loop and connection resources, disposed together with it.
      factory.setUseGlobalResources(false);
      return factory;
    }
  }

  private record Agent(ConfigurableApplicationContext context, Runnable restore) implements AutoCloseable {
    @Override
    public void close() {
      // Closes the context first, then hands the static wrapper fields back.
      context.close();
      restore.run();
    }
  }

  /**
   * Fetches a URL with a new client and parses the body as JSON; the status code is not checked.
   */
  private static JsonNode get(String url) throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    return new ObjectMapper().readTree(response.body());
  }
}
