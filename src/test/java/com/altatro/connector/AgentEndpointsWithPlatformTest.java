/*
 * With the agent and platform of AgentWithStandInsTest, checks four things. Time sync calls
 * /agent/time with the agent key and reports a small difference in the meta attributes.
 * /files/{id} returns a file placed in PLATFORM_FILES by fetching it from the platform. Encoded
 * dot segments in a file id reach no other platform path. The actuator info and health endpoints
 * answer.
 */
package com.altatro.connector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.common.SyncedTime;
import com.altatro.connector.agent.ServerSyncedTime;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Server time, the platform file proxy and the actuator endpoints, with the stand-in platform. */
class AgentEndpointsWithPlatformTest extends AgentWithStandInsTest {
  private static final Duration LONG = Duration.ofSeconds(60);

  @Autowired SyncedTime syncedTime;

  @Test
  void syncsTimeWithThePlatformAndReportsTheDifference() {
    assertThat(syncedTime).isInstanceOf(ServerSyncedTime.class);
    // At least three requests show that the sync repeats instead of running only once.
    await().atMost(LONG).until(() -> PLATFORM.received("/agent/time").size() >= 3);
    assertThat(PLATFORM.received("/agent/time").getFirst().headers())
        .containsEntry("X-Agent-Key", "agent-key-for-tests");

    // The stand-in shares the agent's clock, so the measured difference is small.
    await().atMost(LONG).until(() -> !PLATFORM.received("/agent/meta").isEmpty());
    double seconds =
        PLATFORM.receivedBodies("/agent/meta").getLast().path("attributes")
            .path("time-sync.diff.seconds").asDouble(Double.NaN);
    assertThat(Math.abs(seconds)).isLessThan(5);
  }

  @Test
  void proxiesPlatformFiles() throws IOException {
    String fileId = "file-" + UUID.randomUUID();
    // A unique id written into the folder that the platform serves files from.
    Files.writeString(PLATFORM_FILES.resolve(fileId), "from the platform\n");

    agent().get().uri("/files/{id}", fileId).exchange()
        .expectStatus().isOk()
        .expectBody(String.class).isEqualTo("from the platform\n");
    assertThat(PLATFORM.received("/agent/files/" + fileId).getFirst().headers())
        .containsEntry("X-Agent-Key", "agent-key-for-tests");
  }

  @Test
  void keepsFileRequestsUnderThePlatformFiles() {
    // "..%2Fmeta" would become /agent/meta if it were decoded and normalized; its status is not
    // checked, only that no GET reached /agent/meta. "%2E%2E" is ".." encoded and must give 404.
    agent().get().uri(URI.create("http://127.0.0.1:" + port + "/files/..%2Fmeta")).exchange();
    agent().get().uri(URI.create("http://127.0.0.1:" + port + "/files/%2E%2E")).exchange()
        .expectStatus().isNotFound();
    assertThat(PLATFORM.received("/agent/meta")).noneMatch(r -> r.method().equals("GET"));
    // No request reached the bare /agent/ path, which is where ".." under /agent/files/ would
    // resolve to.
    assertThat(PLATFORM.received("/agent/")).isEmpty();
  }

  @Test
  void exposesInfoWithTheAgentIdAndHealth() {
    await().atMost(LONG).until(() -> !PLATFORM.received("/agent/meta").isEmpty());
    // The X-Agent-Id header of the first meta request is the id that /actuator/info has to report.
    String agentId = PLATFORM.received("/agent/meta").getFirst().headers().get("X-Agent-Id");

    agent().get().uri("/actuator/info").exchange()
        .expectStatus().isOk()
        .expectBody().jsonPath("$.agent.id").isEqualTo(agentId);
    agent().get().uri("/actuator/health").exchange()
        .expectStatus().isOk()
        .expectBody().jsonPath("$.status").isEqualTo("UP");
  }
}
