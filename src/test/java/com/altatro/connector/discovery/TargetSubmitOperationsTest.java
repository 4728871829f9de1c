/*
 * Runs TargetSubmitOperations against an in-process JDK HttpServer on 127.0.0.1. The server parses
 * each /agent/targets body, gunzipping it when the request says so, and keeps it for assertions.
 * The WebClient comes from ConnectivityConfiguration.createWebClient, the factory the agent itself
 * uses. One case checks the shape of a diff sent after a reset. The other sets a chunk size of two
 * and checks chunk numbering, the shared request id, the deleteBefore marker and the diff's link
 * to its predecessor.
 */
package com.altatro.connector.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.discovery.Target;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reads what the agent's own WebClient puts on the wire to a platform on 127.0.0.1. */
class TargetSubmitOperationsTest {
  /**
   * Fixed submit times 30 seconds apart, so the diff is stamped after the reset it follows.
   */
  private static final UUID AGENT_ID = UUID.randomUUID();
  private static final Instant T0 = Instant.parse("2026-01-01T10:00:00Z");
  private static final Instant T1 = T0.plusSeconds(30);

  /**
   * Written from the server's handler threads and read by the test thread.
   */
  private final List<JsonNode> requests = new CopyOnWriteArrayList<>();
  private HttpServer platform;
  private TargetSubmitOperations operations;

  @BeforeEach
  void startPlatform() throws Exception {
    // Port 0 picks a free port, read back below for the client's base URL; a backlog of 0 means
    // the system default.
    platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    platform.createContext(
        "/agent/targets",
        exchange -> {
          InputStream body = exchange.getRequestBody();
          // Decompresses only when the request is marked gzip, so plain and compressed submits
          // both parse.
          if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
          }
          requests.add(new ObjectMapper().readTree(body));
          // 202 with length -1 sends headers and no body.
          exchange.sendResponseHeaders(202, -1);
          exchange.close();
        });
    platform.start();
    var webClient =
        ConnectivityConfiguration.createWebClient(
            Duration.ofSeconds(5), "http://127.0.0.1:" + platform.getAddress().getPort(), null);
    operations = new TargetSubmitOperations(webClient, new SimpleMeterRegistry());
  }

  @AfterEach
  void stopPlatform() {
    platform.stop(0);
  }

  @Test
  void diffSendsAddedAndRemovedValuesApart() {
    // A reset of h1 with zones a and b sets up the base version the diff compares against; its own
    // request is then cleared.
    SubmitResult previous =
        operations.submitTargetReset(AGENT_ID, Stream.of(host("h1", "a", "b")), T0);
    requests.clear();

    // h1 now has zones b and c: a is gone, c is new and b is kept, so only set c and remove a
    // should appear.
    operations.submitTargetDiff(AGENT_ID, Stream.of(host("h1", "b", "c")), Set.of(), previous, T1);

    assertThat(requests).hasSize(1);
    JsonNode target = requests.get(0).get("targets").get(0);
    assertThat(target.get("kind").asText()).isEqualTo("diff");
    // The diff moves the target from version 0 to version 1.
    assertThat(target.get("version").asInt()).isEqualTo(1);
    assertThat(target.get("previousVersion").asInt()).isZero();
    // Value changes arrive as op/value entries, and b, present both before and after, must not
    // appear.
    assertThat(target.get("attributes").get("zone"))
        .extracting(v -> v.get("op").asText(), v -> v.get("value").asText())
        .containsExactlyInAnyOrder(tuple("set", "c"), tuple("remove", "a"));
  }

  @Test
  void submitsInChunksThatShareOneIdAndPointToThePreviousSubmit() {
    // Two targets per request, so five targets split into chunks of 2, 2 and 1.
    operations.setChunkSize(2);

    SubmitResult reset =
        operations.submitTargetReset(
            AGENT_ID, IntStream.range(0, 5).mapToObj(i -> host("h" + i, "a")), T0);

    // For each chunk: number, count, size, deleteBefore, predecessorId; only the last reset chunk
    // carries deleteBefore, and a reset has no predecessor.
    assertThat(requests)
        .extracting(
            r -> r.get("chunkNumber").asInt(),
            r -> r.get("chunkCount").asInt(),
            r -> r.get("targets").size(),
            r -> r.has("deleteBefore"),
            r -> r.has("predecessorId"))
        .containsExactly(
            tuple(1, 3, 2, false, false),
            tuple(2, 3, 2, false, false),
            tuple(3, 3, 1, true, false));
    // Every chunk carries the request id the result reports.
    assertThat(requests)
        .extracting(r -> r.get("id").asText())
        .containsOnly(reset.requestId().toString());
    // The result keeps all five targets, the base for the diff below.
    assertThat(reset.supportsAck()).isTrue();
    assertThat(reset.targets()).hasSize(5);
    requests.clear();

    // three of the five change: two chunks, unchanged targets are not sent
    SubmitResult diff =
        operations.submitTargetDiff(
            AGENT_ID,
            IntStream.range(0, 5).mapToObj(i -> host("h" + i, i < 3 ? "b" : "a")),
            Set.of(),
            reset,
            T1);

    // h0 to h2 change from a to b while h3 and h4 stay the same, so three changed targets in
    // chunks of two give two chunks of sizes 2 and 1.
    assertThat(requests)
        .extracting(
            r -> r.get("chunkNumber").asInt(),
            r -> r.get("chunkCount").asInt(),
            r -> r.get("targets").size())
        .containsExactly(tuple(1, 2, 2), tuple(2, 2, 1));
    // Each diff chunk carries the diff's own id and names the reset's id as its predecessor.
    assertThat(requests)
        .extracting(r -> r.get("id").asText(), r -> r.get("predecessorId").asText())
        .containsOnly(tuple(diff.requestId().toString(), reset.requestId().toString()));
  }

  /**
   * Each zone is added as another value of the one zone attribute.
   */
  private static Target host(String name, String... zones) {
    Target target = new Target("host", name);
    for (String zone : zones) {
      target.addAttribute("zone", zone);
    }
    return target;
  }
}
