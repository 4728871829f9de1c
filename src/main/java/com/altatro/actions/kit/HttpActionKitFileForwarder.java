package com.altatro.actions.kit;

import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

public class HttpActionKitFileForwarder {

  private final WebClient webClient;

  public HttpActionKitFileForwarder(WebClient webClient) {
    this.webClient = webClient;
  }

  /**
   * Requests a file from the platform's /agent/files/{id} endpoint.
   *
   * @param fileId the file id to request.
   * @return a {@link Resource} to access the file, empty if the file was not found.
   */
  public Mono<Resource> downloadFileFromPlatform(String fileId) {
    return webClient
      .get()
      .uri(uriBuilder -> uriBuilder.path("/agent/files/{f}").build(Map.of("f", fileId)))
      .accept(MediaType.APPLICATION_OCTET_STREAM)
      .retrieve()
      .bodyToMono(Resource.class)
      .onErrorResume(
        WebClientResponseException.NotFound.class,
        ex -> Mono.empty()
      );
  }
}
