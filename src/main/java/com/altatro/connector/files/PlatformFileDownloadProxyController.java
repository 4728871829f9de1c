package com.altatro.connector.files;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;

/**
 * Streams files from the platform's /agent/files endpoint under /files, passing the body through
 * as raw buffers instead of collecting it in memory.
 */
@Controller
@RequestMapping(path = "/files")
public class PlatformFileDownloadProxyController {

  private final WebClient webClient;

  public PlatformFileDownloadProxyController(final WebClient webClient) {
    this.webClient = webClient;
  }

  @GetMapping(value = "/{fileId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  @ResponseBody
  public Flux<DataBuffer> downloadPlatformFile(@PathVariable final String fileId) {
    // retrieve() turns a 4xx or 5xx platform response into an error on the returned Flux. The
    // fileId is encoded as one path segment, and a dot segment is refused, so the request stays
    // under /agent/files.
    if (fileId.equals(".") || fileId.equals("..")) {
      return Flux.error(new ResponseStatusException(HttpStatus.NOT_FOUND));
    }
    return webClient
        .get()
        .uri(uriBuilder -> uriBuilder.path("/agent/files/{fileId}").build(fileId))
        .accept(MediaType.APPLICATION_OCTET_STREAM)
        .retrieve()
        .bodyToFlux(DataBuffer.class);
  }
}
