/*
 * Base class for end-to-end tests that boot the whole agent on a random port against a stub
 * platform and a stub extension. The static block runs once per JVM, before Spring resolves
 * properties. As a result, the temp directories, system properties and both stubs already exist
 * when standIns hands their URLs to the context. Because the fields are static, every subclass
 * sees the same folders and the same servers. Helpers give subclasses a WebTestClient bound to the
 * agent and JSON reads of its endpoints.
 */
package com.altatro;

import com.altatro.stubs.extension.StubExtension;
import com.altatro.stubs.platform.PlatformStub;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Runs the whole agent against the platform and extension stand-ins. All subclasses share one
 * agent, one platform stand-in and one extension stand-in (over a folder with one file).
 */
@SpringBootTest(
    classes = AltatroAgentApplication.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AgentWithStandInsTest {
  protected static final Path STATE;
  protected static final Path FOLDER;
  protected static final Path PLATFORM_FILES;
  protected static final PlatformStub PLATFORM;
  protected static final StubExtension EXTENSION;

  static {
    try {
      STATE = Files.createTempDirectory("agent-state");
      FOLDER = Files.createTempDirectory("stub-extension");
      PLATFORM_FILES = Files.createTempDirectory("platform-files");
      // Writes one file so the folder is not empty when the extension stub starts over it.
      Files.writeString(FOLDER.resolve("first.txt"), "first\n");
      // Read by AgentUtils (system properties and environment only) and by the AWS SDK.
      System.setProperty("ALTATRO_AGENT_STATE_PATH", STATE.toString());
      System.setProperty("aws.disableEc2Metadata", "true");
      // The stubs are started here rather than in a test hook, so their base URLs already exist
      // when standIns runs.
      PLATFORM = PlatformStub.start(0, 0, PLATFORM_FILES);
      EXTENSION = StubExtension.start(0, FOLDER);
    } catch (IOException e) {
      // A static initializer cannot throw checked exceptions, so any IOException is rethrown
      // unchecked and fails class initialisation.
      throw new UncheckedIOException(e);
    }
  }

  @LocalServerPort protected int port;

  @DynamicPropertySource
  static void standIns(DynamicPropertyRegistry registry) {
    // The method reference defers the URL lookup until Spring resolves the property.
    registry.add("ALTATRO_AGENT_REGISTER_URL", PLATFORM::baseUrl);
    registry.add("ALTATRO_AGENT_KEY", () -> "agent-key-for-tests");
    // Both intervals are one second, so commands queued on the platform stub are picked up well
    // within the subclasses' waits.
    registry.add("ALTATRO_AGENT_REGISTER_INTERVAL", () -> "1s");
    registry.add("ALTATRO_AGENT_REGISTER_INTERVAL_PENDING_COMMANDS", () -> "1s");
    // Points at the same STATE directory as the system property set in the static block.
    registry.add("altatro.agent.state.path", STATE::toString);
    registry.add("altatro.agent.extensions.registrations[0].url", EXTENSION::baseUrl);
  }

  protected WebTestClient agent() {
    // A new client is built per call; `port` is only injected once Spring has started the server.
    return WebTestClient.bindToServer().baseUrl("http://127.0.0.1:" + port).build();
  }

  /** GETs a path of the agent that answers JSON, expecting 200. */
  protected JsonNode getJson(String path) {
    // A non-200 status fails the test; an empty body comes back as null.
    return agent()
        .get()
        .uri(path)
        .exchange()
        .expectStatus()
        .isOk()
        .expectBody(JsonNode.class)
        .returnResult()
        .getResponseBody();
  }

  protected static Stream<JsonNode> stream(JsonNode array) {
    // Sequential stream over the node's elements. A missing node has none, so a `path` on an
    // absent field yields an empty stream.
    return StreamSupport.stream(array.spliterator(), false);
  }
}
