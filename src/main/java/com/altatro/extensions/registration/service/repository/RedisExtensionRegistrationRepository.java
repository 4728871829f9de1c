/*
 * Stores extension configurations in Redis using two structures. One hash with a fixed name maps
 * hash keys to each config's JSON, and a sorted set per agent identifier lists that agent's hash
 * keys. Hash keys start with the agent identifier, so agents sharing the hash don't overwrite each
 * other. Reads take keys from the sorted set and fetch the JSON with one multiGet, dropping
 * entries that are missing or fail to parse. Writes and deletes change the hash and the set
 * together inside a SessionCallback, so both run on the same connection.
 */
package com.altatro.extensions.registration.service.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.extensions.common.model.ExtensionConfig;
import com.altatro.extensions.common.model.ExtensionConfigsPage;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;

public class RedisExtensionRegistrationRepository implements ExtensionRegistrationRepository {

  private static final String EXTENSION_REGISTRATION = "extension_registration";
  private static final Logger log =
      LoggerFactory.getLogger(RedisExtensionRegistrationRepository.class);
  private final AgentIdentifierService agentIdentifierService;
  private final RedisTemplate<String, String> redisTemplate;
  private final ObjectMapper objectMapper;

  public RedisExtensionRegistrationRepository(
      AgentIdentifierService agentIdentifierService,
      StringRedisTemplate redisTemplate,
      ObjectMapper objectMapper) {
    this.agentIdentifierService = agentIdentifierService;
    this.redisTemplate = redisTemplate;
    this.objectMapper = objectMapper;
  }

  @Override
  public Optional<ExtensionConfigsPage> load(int page, int size) {
    final String zsetKey = resolveZsetKey();
    // For page 1 and size 10, start is 10 and end is 19. The max keeps end from going negative
    // when size is 0, since a negative end in ZRANGE counts from the tail; for page 0 and size 0
    // the range is 0..0.
    int start = page * size;
    int end = Math.max((start + size) - 1, 0);
    return Optional.ofNullable(
        redisTemplate.execute(
            new SessionCallback<ExtensionConfigsPage>() {
              @Override
              @SuppressWarnings("unchecked")
              public ExtensionConfigsPage execute(RedisOperations operations)
                  throws DataAccessException {
                Long zsetSize = operations.opsForZSet().size(zsetKey);
                // A null size from Redis counts as an empty set.
                int total = zsetSize != null ? zsetSize.intValue() : 0;
                // Every member is added with score 0, so Redis orders members lexicographically by
                // hash key and the range pages through that order.
                Set<String> hashes = operations.opsForZSet().range(zsetKey, start, end);
                List<ExtensionConfig> extensions = loadHashes(operations, hashes);
                // Next page is offered while items follow the last requested index; for total 20
                // and end 19 there is none.
                Integer nextPage = end < total - 1 ? page + 1 : null;
                return new ExtensionConfigsPage(total, nextPage, extensions);
              }
            }));
  }

  @Override
  public List<ExtensionConfig> loadAll() {
    final String zsetKey = resolveZsetKey();
    return redisTemplate.execute(
        new SessionCallback<List<ExtensionConfig>>() {
          @Override
          @SuppressWarnings("unchecked")
          public List<ExtensionConfig> execute(RedisOperations operations)
              throws DataAccessException {
            // Scans the whole set in batches, gathering every member into a list before the cursor
            // closes, then fetches them all with one multiGet.
            try (Cursor<ZSetOperations.TypedTuple<String>> cursor =
                operations.opsForZSet().scan(zsetKey, ScanOptions.scanOptions().build())) {
              List<String> hashes =
                  cursor.stream().map(ZSetOperations.TypedTuple::getValue).toList();
              return loadHashes(operations, hashes);
            }
          }
        });
  }

  /**
   * multiGet returns one slot per key, holding null where the hash has no such field. Nulls are
   * dropped, and entries that fail to parse are logged and dropped too, so the result can be
   * shorter than the keys asked for and a page can hold fewer than size items.
   */
  private List<ExtensionConfig> loadHashes(
      RedisOperations<String, String> operations, Collection<String> hashes) {
    List<String> jsons =
        operations.<String, String>opsForHash().multiGet(EXTENSION_REGISTRATION, hashes);
    return jsons.stream()
        .filter(Objects::nonNull)
        .map(
            json -> {
              try {
                return objectMapper.readValue(json, ExtensionConfig.class);
              } catch (Exception e) {
                // log and skip the unreadable entry
                log.error("Failed to load extension registration {}. Skipping.", json, e);
                return null;
              }
            })
        .filter(Objects::nonNull)
        .toList();
  }

  @Override
  public void save(ExtensionConfig extensionConfig) {
    try {
      // The config is serialized before Redis is touched, so a serialization failure writes
      // nothing.
      var extensionConfigJson = objectMapper.writeValueAsString(extensionConfig);
      var hashKey = resolveHashKey(extensionConfig);
      var zsetKey = resolveZsetKey();
      redisTemplate.execute(
          new SessionCallback<Void>() {
            @Override
            public Void execute(RedisOperations operations) throws DataAccessException {
              operations.opsForHash().put(EXTENSION_REGISTRATION, hashKey, extensionConfigJson);
              // Re-saving the same key overwrites the JSON in the hash and leaves a single member
              // in the set.
              operations.opsForZSet().add(zsetKey, hashKey, 0);
              return null;
            }
          });
    } catch (Exception e) {
      throw new RuntimeException(
          "Failed to save extension registration %s".formatted(extensionConfig.getUrl()), e);
    }
  }

  @Override
  public void saveAll(List<ExtensionConfig> extensionConfigs) {
    // Each config is saved in its own session, so a failure stops the loop with the earlier
    // configs already stored.
    extensionConfigs.forEach(this::save);
  }

  @Override
  public boolean delete(ExtensionConfig extensionConfig) {
    // The key comes from the agent identifier, URL and socket only, so any config matching on
    // those removes the same entry.
    var hashKey = resolveHashKey(extensionConfig);
    var zsetKey = resolveZsetKey();
    // A null result from execute counts as false.
    return Boolean.TRUE.equals(
        redisTemplate.execute(
            new SessionCallback<Object>() {
              @Override
              public Boolean execute(RedisOperations operations)
                  throws DataAccessException {
                // When the hash has no such field, nothing is removed and the result is false.
                if (operations.opsForHash().hasKey(EXTENSION_REGISTRATION, hashKey)) {
                  operations.opsForHash().delete(EXTENSION_REGISTRATION, hashKey);
                  operations.opsForZSet().remove(zsetKey, hashKey);
                  return true;
                }
                return false;
              }
            }));
  }

  @Override
  public void deleteAll(List<ExtensionConfig> extensionConfigs) {
    // Redis rejects a removal without fields, so an empty list deletes nothing.
    if (extensionConfigs.isEmpty()) {
      return;
    }
    final String zsetKey = resolveZsetKey();
    // The keys are built as an Object array so they can be passed as varargs to both removals.
    final Object[] hashKeys =
        extensionConfigs.stream().map(this::resolveHashKey).toArray(Object[]::new);
    redisTemplate.execute(
        new SessionCallback<Object>() {
          @Override
          public Void execute(RedisOperations operations) throws DataAccessException {
            // Both removals take all keys in one call each.
            operations.opsForHash().delete(EXTENSION_REGISTRATION, hashKeys);
            operations.opsForZSet().remove(zsetKey, hashKeys);
            return null;
          }
        });
  }

  @Override
  public void deleteAll() {
    // Removes this agent's fields from the shared hash one scanned member at a time, then deletes
    // its sorted set; other agents' fields in the hash stay.
    final String zsetKey = resolveZsetKey();
    redisTemplate.execute(
        new SessionCallback<Void>() {
          @Override
          @SuppressWarnings("unchecked")
          public Void execute(RedisOperations operations) throws DataAccessException {
            try (Cursor<ZSetOperations.TypedTuple<String>> cursor =
                operations.opsForZSet().scan(zsetKey, ScanOptions.scanOptions().build())) {
              cursor.forEachRemaining(
                  tuple -> operations.opsForHash().delete(EXTENSION_REGISTRATION, tuple.getValue()));
            }
            // The set is deleted only after the scan, because the scan reads its members.
            operations.delete(zsetKey);
            return null;
          }
        });
  }

  private String resolveZsetKey() {
    // Produces extension_registration followed by a colon and the agent identifier, giving one set
    // per agent.
    return "%s:%s".formatted(EXTENSION_REGISTRATION, agentIdentifierService.getAgentIdentifier());
  }

  private String resolveHashKey(ExtensionConfig config) {
    return "%s:%s%s"
        .formatted(
            agentIdentifierService.getAgentIdentifier(),
            config.getUrl().toString(),
            Optional.ofNullable(config.getUnixSocket()).map(path -> ":" + path).orElse(""));
  }
}
