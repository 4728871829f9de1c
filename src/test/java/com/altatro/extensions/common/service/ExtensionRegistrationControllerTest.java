/*
 * Tests the agent's /extensions routes end to end over HTTP. A manual registration must be written
 * to extensions/extensions.yml in the state folder and picked up later under
 * /extension/connections. The routes must page and filter their results and reject malformed
 * requests. A file that cannot be parsed must turn both reads and writes into 507. The first two
 * tests share the running agent and its state folder, so the paging test empties the store before
 * it counts anything. The third test builds its own controller over a corrupt file so that the
 * agent's state is never touched.
 */
package com.altatro.extensions.common.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.extensions.registration.service.repository.FileSystemExtensionRegistrationRepository;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/** Manual registrations through the agent's /extensions routes, kept in the state folder. */
class ExtensionRegistrationControllerTest extends AgentWithStandInsTest {
  // Nothing listens there; the discovery kit only logs that the index cannot be read.
  private static final String BASE = "http://127.0.0.1:9/";

  /**
   * The application's altatroYamlMapper bean, needed only by the third test to build a repository
   * outside the agent.
   */
  @Autowired
  @Qualifier("altatroYamlMapper")
  YAMLMapper yamlMapper;

  @Test
  void registrationIsKeptInTheStateFolderAndReachesTheDiscoveryKit() {
    // A path of its own keeps this registration apart from the a, b, c entries that the paging
    // test writes to the same store.
    String url = BASE + "repository-check";
    agent().post().uri("/extensions").bodyValue(Map.of("url", url, "types", List.of("DISCOVERY")))
        .exchange().expectStatus().isOk();
    // The file is read right after the 200, so the save must have finished before the response was
    // sent.
    assertThat(STATE.resolve("extensions/extensions.yml")).content().contains(url);

    // RepositoryBasedExtensionRegistrator reads the repository every 30 s.
    await().atMost(Duration.ofSeconds(45)).untilAsserted(() ->
        assertThat(agent().get().uri("/extension/connections").exchange()
            .expectBody(String.class).returnResult().getResponseBody())
            .contains("\"url\":\"" + url + "\""));

    // The first delete removes the entry. The second finds nothing under the same url and answers
    // 404, which shows that deletion matches on the url alone.
    delete("/extensions", Map.of("url", url)).expectStatus().isOk();
    delete("/extensions", Map.of("url", url)).expectStatus().isNotFound();
  }

  @Test
  void pagesAndAnswersBadRequests() {
    // The agent and its state folder are shared with the other tests, so everything is cleared
    // first. An empty store then answers a paged read with 404 rather than an empty page.
    delete("/extensions?deleteAll=true", null).expectStatus().isOk();
    agent().get().uri("/extensions?page=0").exchange().expectStatus().isNotFound();

    // The page checks below rely on the stored order being a, b, c, as it was sent.
    agent().post().uri("/extensions/bulk")
        .bodyValue(List.of(Map.of("url", BASE + "a"), Map.of("url", BASE + "b"), Map.of("url", BASE + "c")))
        .exchange().expectStatus().isOk();
    // With size=2 over three entries, page 0 holds a and b, total is 3, and nextPage is 1 because
    // c still follows.
    agent().get().uri("/extensions?page=0&size=2").exchange().expectStatus().isOk().expectBody()
        .jsonPath("$.total").isEqualTo(3)
        .jsonPath("$.nextPage").isEqualTo(1)
        .jsonPath("$.extensionRegistrations[*].url").isEqualTo(List.of(BASE + "a", BASE + "b"));
    // Page 1 holds only c, and nextPage is left out of the JSON because nothing follows it.
    agent().get().uri("/extensions?page=1&size=2").exchange().expectStatus().isOk().expectBody()
        .jsonPath("$.nextPage").doesNotExist()
        .jsonPath("$.extensionRegistrations[*].url").isEqualTo(List.of(BASE + "c"));

    // A url that cannot be parsed is rejected, and so is a body with types but no url.
    agent().post().uri("/extensions").bodyValue(Map.of("url", "not a url")).exchange()
        .expectStatus().isBadRequest();
    agent().post().uri("/extensions").bodyValue(Map.of("types", List.of("ACTION"))).exchange()
        .expectStatus().isBadRequest();
    // deleteAll together with a url body is contradictory and answers 400. A DELETE with neither a
    // body nor deleteAll answers 400 too.
    delete("/extensions?deleteAll=true", Map.of("url", BASE + "a")).expectStatus().isBadRequest();
    delete("/extensions", null).expectStatus().isBadRequest();

    // Only c is left. Without a page parameter the route answers a bare JSON array instead of the
    // page object.
    delete("/extensions/bulk", List.of(Map.of("url", BASE + "a"), Map.of("url", BASE + "b")))
        .expectStatus().isOk();
    agent().get().uri("/extensions").exchange().expectBody()
        .jsonPath("$[*].url").isEqualTo(List.of(BASE + "c"));
    delete("/extensions?deleteAll=true", null).expectStatus().isOk();
    // Without page parameters an empty store gives [] rather than the 404 that the paged read
    // returned.
    agent().get().uri("/extensions").exchange().expectBody().json("[]");
  }

  @Test
  void unreadableRepositoryAnswersInsufficientStorage() throws IOException {
    // The text "[not: yaml" opens a flow sequence that never closes, so the file cannot be parsed.
    Path file = Files.createTempDirectory("broken-state").resolve("extensions.yml");
    Files.writeString(file, "[not: yaml");
    // The controller is bound directly, outside the agent, so only this repository and its broken
    // file are involved.
    var client = WebTestClient.bindToController(new ExtensionRegistrationController(
        new FileSystemExtensionRegistrationRepository(file, yamlMapper))).build();

    // The POST fails with 507 as well, so a write over an unreadable file is refused rather than
    // starting a new file.
    client.get().uri("/extensions").exchange().expectStatus().isEqualTo(507);
    client.post().uri("/extensions").bodyValue(Map.of("url", BASE + "x")).exchange()
        .expectStatus().isEqualTo(507);
  }

  /** Sent as JSON: WebFlux answers 415 to a DELETE without a content type, even with no body. */
  private WebTestClient.ResponseSpec delete(String uri, Object body) {
    // The JSON content type is set on every call, even when no body follows.
    var request = agent().method(HttpMethod.DELETE).uri(uri).contentType(MediaType.APPLICATION_JSON);
    // A null body sends the DELETE without one. Routes that expect a body then answer 400.
    return body == null ? request.exchange() : request.bodyValue(body).exchange();
  }
}
