package com.altatro.discovery.kit;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.AgentWithStandInsTest;
import com.altatro.discovery.DiscoveryResult;
import com.altatro.discovery.Target;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/** How the agent's discovery client treats an extension's 304, error and invalid answers. */
class HttpDiscoveryKitRulesTest extends AgentWithStandInsTest {
  @Autowired private HttpDiscoveryKitRestOperations rest;

  @Autowired
  @Qualifier("altatroObjectMapper")
  private ObjectMapper mapper;

  @Autowired private ExtensionResponseValidationService validation;
  @Autowired private ExtensionHttpClient client;

  @Test
  void unchangedFolderAnswersNotModifiedToTheHeldEtagAndAChangeAnswersInFull() throws IOException {
    var discovery = discovery("/discoveries/files/discover");
    // With no ETag held, the answer is full and carries an ETag for the next call.
    DiscoveryResult full = rest.discover(discovery, null);
    assertThat(full.kind()).isEqualTo(DiscoveryResult.Kind.FULL);
    assertThat(full.etag()).isNotBlank();
    assertThat(full.targets())
        .extracting(Target::getName)
        .contains(FOLDER.resolve("first.txt").toString());

    // The same ETag with an unchanged folder yields NOT_MODIFIED.
    assertThat(rest.discover(discovery, full.etag()).kind())
        .isEqualTo(DiscoveryResult.Kind.NOT_MODIFIED);

    Path added = Files.writeString(FOLDER.resolve("etag-test.txt"), "x\n");
    // The added file is deleted even if an assertion fails, so other tests sharing the folder do
    // not see it.
    try {
      DiscoveryResult changed = rest.discover(discovery, full.etag());
      assertThat(changed.kind()).isEqualTo(DiscoveryResult.Kind.FULL);
      assertThat(changed.etag()).isNotEqualTo(full.etag());
      assertThat(changed.targets()).extracting(Target::getName).contains(added.toString());
    } finally {
      Files.delete(added);
    }
  }

  @Test
  void anErrorAnswerFailsTheDiscoveryAfterItsRetries() {
    DiscoveryResult result =
        rest.discoverWithRetry(discovery("/discoveries/missing/discover"), null);
    assertThat(result.kind()).isEqualTo(DiscoveryResult.Kind.FAILED);
  }

  @Test
  void aDescribeResponseFailingValidationIsDroppedAndTheValidOneKept() throws IOException {
    // The index at "/" lists two discoveries; "/long-id" has an id of 256 'x' characters, "/good"
    // a short id, and both give the same discover path and interval.
    Map<String, String> answers =
        Map.of(
            "/", "{\"discoveries\":[{\"path\":\"/long-id\"},{\"path\":\"/good\"}]}",
            "/long-id",
                "{\"id\":\""
                    + "x".repeat(256)
                    + "\",\"discover\":{\"path\":\"/d\",\"callInterval\":\"5s\"}}",
            "/good", "{\"id\":\"good\",\"discover\":{\"path\":\"/d\",\"callInterval\":\"5s\"}}");
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(
        "/",
        exchange -> {
          // The handler answers from the map by request path only.
          byte[] body =
              answers.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
          exchange.getResponseHeaders().set("Content-Type", "application/json");
          exchange.sendResponseHeaders(200, body.length);
          exchange.getResponseBody().write(body);
          exchange.close();
        });
    server.start();
    try {
      // A new instance, so the extension is registered only here and the agent's own client state
      // is untouched.
      var operations = new HttpDiscoveryKitRestOperations(mapper, validation, client);
      String root = "http://127.0.0.1:" + server.getAddress().getPort();
      operations.add(new Extension("test", null, HttpEndpointRef.createRoot("GET", root)));

      // containsExactly("good") shows the invalid description was dropped without failing the
      // whole list.
      assertThat(operations.listAll().getDiscoveries())
          .extracting(HttpDiscoveryKitDiscoveryDescription::getId)
          .containsExactly("good");
    } finally {
      server.stop(0);
    }
  }

  private static HttpDiscoveryKitDiscoveryDescription discovery(String path) {
    HttpEndpointRef root = HttpEndpointRef.createRoot("GET", EXTENSION.baseUrl());
    return new HttpDiscoveryKitDiscoveryDescription(
        "test", Duration.ofSeconds(5), root.resolve("GET", path));
  }
}
