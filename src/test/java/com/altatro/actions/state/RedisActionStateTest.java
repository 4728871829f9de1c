/*
 * Two repositories with different agent ids share one StringRedisTemplate and the hash "state".
 * The test checks that fields are named "<agent>:<action>:<execution>", that one agent's save,
 * findAll, load and delete leave the other agent's fields alone, and that loading a deleted state
 * raises NoSuchElementException. The second test points a repository at a port with no server and
 * expects each call to fail with RedisConnectionFailureException. Agent ids include random UUIDs,
 * so runs against the same server do not share fields.
 */
package com.altatro.actions.state;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.connector.utils.AgentIdentifierService;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The Redis state store against the redis-server on 127.0.0.1:6379: agents sharing the hash
 * "state" each see only their own fields; an unreachable server fails each call.
 */
class RedisActionStateTest {
  private static final String ACTION = "redis-state-action";
  private final String agent = "redis-state-test-" + UUID.randomUUID();
  private final String otherAgent = "redis-other-agent-" + UUID.randomUUID();
  /**
   * Field initializers run for each test instance, so each test gets its own factory, which
   * cleanUp destroys.
   */
  private final LettuceConnectionFactory redis = connect(6379);
  private final StringRedisTemplate template = new StringRedisTemplate(redis);

  @AfterEach
  void cleanUp() {
    // Deletes both agents' states before the connection closes; this also runs when a test has
    // already deleted them.
    repository(agent).deleteAll();
    repository(otherAgent).deleteAll();
    redis.destroy();
  }

  @Test
  void keepsEachAgentsStateApartInTheSharedHash() {
    var mine = repository(agent);
    var other = repository(otherAgent);
    UUID run = UUID.randomUUID();
    UUID otherRun = UUID.randomUUID();

    mine.save(ACTION, run, Map.of("pid", 42));
    other.save(ACTION, otherRun, Map.of("pid", 7));

    // The state is stored as the mapper's JSON text, so Map.of("pid", 42) becomes {"pid":42}.
    assertThat(template.opsForHash().get("state", agent + ":" + ACTION + ":" + run)).isEqualTo("{\"pid\":42}");
    assertThat(mine.findAll(ACTION)).containsExactly(run);
    assertThat(mine.load(ACTION, run, Map.class)).isEqualTo(Map.of("pid", 42));
    mine.delete(ACTION, run);
    assertThat(mine.findAll(ACTION)).isEmpty();
    assertThatThrownBy(() -> mine.load(ACTION, run, Map.class)).isInstanceOf(NoSuchElementException.class);
    // Deleting the first agent's execution left the other agent's field in place.
    assertThat(other.findAll(ACTION)).containsExactly(otherRun);
    other.delete(ACTION, otherRun);
    assertThat(other.findAll(ACTION)).isEmpty();
  }

  @Test
  void unreachableRedisFailsTheCall() throws IOException {
    // Binds an ephemeral port and closes the socket at once, which gives a port that was free a
    // moment ago and has no listener.
    int closed;
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    LettuceConnectionFactory unreachable = connect(closed);
    // The finally block destroys this extra factory even when an assertion fails, because cleanUp
    // only destroys the shared one.
    try {
      var store = new RedisActionExecutionStateRepository(
          new AgentIdentifierService(agent), new StringRedisTemplate(unreachable),
          ConnectivityConfiguration.createObjectMapper());

      assertThatThrownBy(() -> store.save(ACTION, UUID.randomUUID(), "state"))
          .isInstanceOf(RedisConnectionFailureException.class);
      assertThatThrownBy(() -> store.findAll(ACTION)).isInstanceOf(RedisConnectionFailureException.class);
    } finally {
      unreachable.destroy();
    }
  }

  /**
   * Each call builds a new repository on the shared template, so every repository uses the same
   * connection factory.
   */
  private RedisActionExecutionStateRepository repository(String agentIdentifier) {
    return new RedisActionExecutionStateRepository(
        new AgentIdentifierService(agentIdentifier), template, ConnectivityConfiguration.createObjectMapper());
  }

  /**
   * Initializes outside a Spring context. The unreachable test depends on connect(closed) itself
   * succeeding, so that the failures surface at the store calls.
   */
  private static LettuceConnectionFactory connect(int port) {
    LettuceConnectionFactory factory = new LettuceConnectionFactory("127.0.0.1", port);
    factory.afterPropertiesSet();
    return factory;
  }
}
