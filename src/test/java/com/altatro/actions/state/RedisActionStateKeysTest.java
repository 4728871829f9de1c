/*
 * Checks, against a local Redis, that findAll for one action id does not pick up the states of
 * another action whose id starts with the same text. Each test uses a fresh random agent id.
 * cleanUp deletes that agent's states before it destroys the connection factory.
 */
package com.altatro.actions.state;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.connector.utils.AgentIdentifierService;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/** Against the redis-server on 127.0.0.1:6379, under an agent id of its own. */
class RedisActionStateKeysTest {
  private LettuceConnectionFactory redis;
  private RedisActionExecutionStateRepository repository;

  @BeforeEach
  void connect() {
    // afterPropertiesSet initializes the factory by hand, since no Spring container manages it
    // here.
    redis = new LettuceConnectionFactory("127.0.0.1", 6379);
    redis.afterPropertiesSet();
    repository = new RedisActionExecutionStateRepository(
        new AgentIdentifierService("state-keys-test-" + UUID.randomUUID()), new StringRedisTemplate(redis), ConnectivityConfiguration.createObjectMapper());
  }

  @AfterEach
  void cleanUp() {
    repository.deleteAll();
    redis.destroy();
  }

  @Test
  void findAllReturnsOnlyTheStatesOfThatAction() {
    UUID ofAction = UUID.randomUUID();
    // "com.example.stop" is a prefix of "com.example.stop-all", so a lookup that matched keys by
    // prefix alone would return both executions.
    repository.save("com.example.stop", ofAction, "state");
    repository.save("com.example.stop-all", UUID.randomUUID(), "state");

    assertThat(repository.findAll("com.example.stop")).containsExactly(ofAction);
  }
}
