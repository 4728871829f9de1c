/*
 * Drives ExtensionRegistrationController and RepositoryBasedExtensionRegistrator over
 * RedisExtensionRegistrationRepository. The first test uses a random agent id and a live Redis. It
 * bulk-registers two urls, inspects the sorted set key, pages through the controller, reads
 * extensions through the registrator, then deletes everything and checks the keys are gone. The
 * second points at a closed port. There both routes answer 500, and the registrator's stream ends
 * with a connection failure. Every connection factory is collected and destroyed after all tests.
 */
package com.altatro.extensions.registration.service.repository;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.service.ExtensionRegistrationController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The /extensions routes and the repository registrator over the Redis repository, on the
 * redis-server at 127.0.0.1:6379 (CI's .ci/run starts one).
 */
class RedisExtensionRegistrationTest {
  private static final String A = "http://127.0.0.1:9/redis-a";
  private static final String B = "http://127.0.0.1:9/redis-b";
  /**
   * Each factory made by template is kept here so that close can shut them all down.
   */
  private static final List<LettuceConnectionFactory> FACTORIES = new ArrayList<>();

  @AfterAll
  static void close() {
    FACTORIES.forEach(LettuceConnectionFactory::destroy);
  }

  @Test
  void registrationsAreKeptPerAgentAndReadByTheRegistrator() {
    // A random agent id keeps this test's keys apart from other data on the same server.
    String agent = "redis-test-" + UUID.randomUUID();
    StringRedisTemplate redis = template(6379);
    var repository = new RedisExtensionRegistrationRepository(
        new AgentIdentifierService(agent), redis, ConnectivityConfiguration.createObjectMapper());
    var http = http(repository);

    // B names no types but gives a unix socket path.
    http.post().uri("/extensions/bulk")
        .bodyValue(List.of(Map.of("url", A, "types", List.of("DISCOVERY")), Map.of("url", B, "unixSocket", "/tmp/b.sock")))
        .exchange().expectStatus().isOk();
    // Members are stored as agent:url, with :socket appended when a unix socket is set. They come
    // back in the order A, then B.
    assertThat(redis.opsForZSet().range("extension_registration:" + agent, 0, -1))
        .containsExactly(agent + ":" + A, agent + ":" + B + ":/tmp/b.sock");
    http.get().uri("/extensions?page=0&size=1").exchange().expectStatus().isOk().expectBody()
        .jsonPath("$.total").isEqualTo(2)
        .jsonPath("$.nextPage").isEqualTo(1)
        .jsonPath("$.extensionRegistrations[*].url").isEqualTo(List.of(A));

    // blockFirst takes the first read of the repository and then cancels the polling.
    var extensions = new RepositoryBasedExtensionRegistrator(repository, Duration.ofMillis(10))
        .getExtensions().blockFirst(Duration.ofSeconds(10));
    // A is kept once as DISCOVERY. B, without types, becomes one extension per ExtensionType, each
    // with its socket path, hence the size of 1 plus the number of types.
    assertThat(extensions)
        .extracting(Extension::type, e -> e.httpEndpointRef().getUrl().toString(),
            e -> Objects.toString(e.httpEndpointRef().getUnixSocket(), null))
        .contains(tuple(ExtensionType.DISCOVERY, A, null), tuple(ExtensionType.ACTION, B, "/tmp/b.sock"))
        .hasSize(1 + ExtensionType.values().length);

    // The JSON content type is sent even though there is no body.
    http.delete().uri("/extensions?deleteAll=true").header("Content-Type", "application/json")
        .exchange().expectStatus().isOk();
    // Both the per-agent sorted set and every field for this agent in the shared
    // extension_registration hash must be gone.
    assertThat(redis.hasKey("extension_registration:" + agent)).isFalse();
    assertThat(redis.opsForHash().keys("extension_registration"))
        .noneMatch(key -> key.toString().startsWith(agent));
  }

  @Test
  void unreachableRedisFailsRequestsAndEndsTheRegistratorStream() throws IOException {
    int closedPort;
    // Binds a free loopback port and releases it right away, so nothing should be listening there.
    try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    var repository = new RedisExtensionRegistrationRepository(new AgentIdentifierService("unreachable"),
        template(closedPort), ConnectivityConfiguration.createObjectMapper());
    var http = http(repository);

    // Unlike the file repository (507), Redis failures surface as plain server errors.
    http.post().uri("/extensions").bodyValue(Map.of("url", A)).exchange().expectStatus().isEqualTo(500);
    // Reads fail the same way as writes.
    http.get().uri("/extensions").exchange().expectStatus().isEqualTo(500);
    // The registrator does not keep retrying. Its stream ends with the connection exception within
    // the 30 s bound.
    assertThatThrownBy(() -> new RepositoryBasedExtensionRegistrator(repository, Duration.ofMillis(10))
        .getExtensions().blockFirst(Duration.ofSeconds(30)))
        .isInstanceOf(RedisConnectionFailureException.class);
  }

  /** The first Redis connection may take a few seconds on a busy machine. */
  private static WebTestClient http(ExtensionRegistrationRepository repository) {
    // Only the controller and the given repository are wired. The 30 s response timeout covers a
    // slow first connection.
    return WebTestClient.bindToController(new ExtensionRegistrationController(repository))
        .configureClient().responseTimeout(Duration.ofSeconds(30)).build();
  }

  private static StringRedisTemplate template(int port) {
    var factory = new LettuceConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", port));
    // Initialised by hand because it is created outside Spring, then recorded so that close
    // destroys it.
    factory.afterPropertiesSet();
    FACTORIES.add(factory);
    return new StringRedisTemplate(factory);
  }
}
