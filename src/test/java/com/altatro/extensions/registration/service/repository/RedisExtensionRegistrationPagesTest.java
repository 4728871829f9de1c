package com.altatro.extensions.registration.service.repository;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.extensions.common.model.ExtensionConfig;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/** Against the redis-server on 127.0.0.1:6379, under an agent id of its own. */
class RedisExtensionRegistrationPagesTest {
  private LettuceConnectionFactory redis;
  private RedisExtensionRegistrationRepository repository;

  @BeforeEach
  void connect() {
    redis = new LettuceConnectionFactory("127.0.0.1", 6379);
    // Created outside Spring, so the factory must be initialised by hand before use.
    redis.afterPropertiesSet();
    repository = new RedisExtensionRegistrationRepository(
        new AgentIdentifierService("pages-test-" + UUID.randomUUID()), new StringRedisTemplate(redis), ConnectivityConfiguration.createObjectMapper());
  }

  @AfterEach
  void cleanUp() {
    // Removes this agent's entries before the connections are closed.
    repository.deleteAll();
    redis.destroy();
  }

  @Test
  void nextPageIsOfferedOnlyWhileRegistrationsFollow() {
    repository.saveAll(List.of(extension("http://127.0.0.1:8081"), extension("http://127.0.0.1:8082")));

    // Page 0 of size 1 holds the first of two entries, so page 1 follows. Page 1 holds the last
    // one, so nextPage is null.
    assertThat(repository.load(0, 1).orElseThrow().getNextPage()).isEqualTo(1);
    assertThat(repository.load(1, 1).orElseThrow().getNextPage()).isNull();
    // One page of size 2 holds both entries, so nothing follows.
    assertThat(repository.load(0, 2).orElseThrow().getNextPage()).isNull();
  }

  private static ExtensionConfig extension(String url) {
    return new ExtensionConfig(null, URI.create(url), null, null, null);
  }
}
