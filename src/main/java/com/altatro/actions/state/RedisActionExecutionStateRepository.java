/*
 * Stores each action execution's state as JSON in a single Redis hash named "state", with each
 * field named by agent identifier, action id and target execution id joined by colons. save
 * serialises the state with Jackson and puts the field, load reads the field and deserialises it,
 * and delete removes one field. findAll and deleteAll read every field name of the hash and keep
 * those that start with the current agent's prefix. Since every agent writes into the one hash,
 * that prefix is what keeps one agent's entries apart from another's.
 */
package com.altatro.actions.state;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.actions.ActionExecutionStateRepository;
import com.altatro.connector.utils.AgentIdentifierService;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisActionExecutionStateRepository implements ActionExecutionStateRepository {
  private static final String STATE = "state";

  private final AgentIdentifierService agentIdentifierService;
  private final RedisTemplate<String, String> redisTemplate;
  private final ObjectMapper objectMapper;

  public RedisActionExecutionStateRepository(
      AgentIdentifierService agentIdentifierService,
      StringRedisTemplate redisTemplate,
      ObjectMapper objectMapper) {
    this.agentIdentifierService = agentIdentifierService;
    this.redisTemplate = redisTemplate;
    this.objectMapper = objectMapper;
  }

  @Override
  public <T> void save(String actionId, UUID targetExecutionId, T state) {
    try {
      String stateJson = objectMapper.writeValueAsString(state);
      redisTemplate
          .opsForHash()
          .put(STATE, resolveKey(actionId, targetExecutionId), stateJson);
    } catch (IOException e) {
      throw new AttackExecutionStateRepositoryException(
          "Failed to save state %s/%s".formatted(actionId, targetExecutionId), e);
    }
  }

  @Override
  public <T> T load(String actionId, UUID targetExecutionId, Class<T> clazz) {
    // A missing field comes back as null and ends in NoSuchElementException, while a present field
    // that Jackson cannot map to clazz is wrapped in the repository exception instead.
    String result = (String) redisTemplate.opsForHash().get(STATE, resolveKey(actionId, targetExecutionId));
    if (result != null) {
      try {
        return objectMapper.readValue(result, clazz);
      } catch (IOException e) {
        throw new AttackExecutionStateRepositoryException(
            "Failed to load state %s/%s".formatted(actionId, targetExecutionId), e);
      }
    }

    throw new NoSuchElementException(
        "No state found for %s/%s".formatted(actionId, targetExecutionId));
  }

  @Override
  public void delete(String actionId, UUID targetExecutionId) {
    redisTemplate.opsForHash().delete(STATE, resolveKey(actionId, targetExecutionId));
  }

  @Override
  public List<UUID> findAll(String actionId) {
    // Reads all field names of the hash and filters them in memory, so the cost grows with every
    // agent's entries. For field "agent1:scan:<uuid>" and actionId "scan", the prefix
    // "agent1:scan:" matches and split index 2 yields the UUID text. The trailing colon keeps
    // action "scan" from matching "scanner".
    return redisTemplate.<String, String>opsForHash().keys(STATE).stream()
        .filter(key -> key.startsWith(agentIdentifierService.getAgentIdentifier() + ":" + actionId + ":"))
        .map(key -> UUID.fromString(key.split(":")[2]))
        .collect(Collectors.toList());
  }

  /**
   * Package-private; removes this agent's fields for every action, and only issues the hash delete
   * when at least one field matched.
   */
  void deleteAll() {
    List<String> keysToDelete = redisTemplate.<String, String>opsForHash().keys(STATE).stream()
        .filter(key -> key.startsWith(agentIdentifierService.getAgentIdentifier() + ":")).toList();
    if (!keysToDelete.isEmpty()) {
      String[] array = keysToDelete.toArray(String[]::new);
      // The cast to Object[] spreads the names as separate varargs fields instead of passing the
      // array as one field.
      redisTemplate.opsForHash().delete(STATE, (Object[]) array);
    }
  }

  /**
   * Field name format written by save and read by load and delete, and relied on by the prefix
   * checks in findAll and deleteAll.
   */
  private String resolveKey(String actionId, UUID targetExecutionId) {
    return "%s:%s:%s"
        .formatted(agentIdentifierService.getAgentIdentifier(), actionId, targetExecutionId);
  }
}
