package com.altatro.connector.register;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RegistrationWithPlatformTest extends AgentWithStandInsTest {

  @Test
  void registersAndSendsMetadataWithAgentHeaders() {
    await().atMost(Duration.ofSeconds(30)).until(() -> !PLATFORM.received("/agent/meta").isEmpty());
    var meta = PLATFORM.received("/agent/meta").getFirst();
    // The metadata call carries the agent key configured for tests and an agent id header.
    assertThat(meta.headers()).containsEntry("X-Agent-Key", "agent-key-for-tests").containsKey("X-Agent-Id");
    // The body's agentId must equal the header, so both name the same registration.
    assertThat(meta.body().get("agentId").asText()).isEqualTo(meta.headers().get("X-Agent-Id"));
  }
}
