/*
 * Uploads artifacts produced by an action execution to the platform. registerListener gives the
 * caller an ArtifactListener that, for a map of artifact names to streams, posts each stream as a
 * multipart 'file' part to /agent/artifacts/{executionId}/{actionExecutionId}/{name}, one blocking
 * request per entry in the map's iteration order. Error responses are logged, not thrown.
 */
package com.altatro.connector.actions;

import com.altatro.common.ArtifactListener;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

public class ArtifactSender {
    private static final Logger log = LoggerFactory.getLogger(ArtifactSender.class);
    private final WebClient webClient;

    public ArtifactSender(WebClient webClient) {
        this.webClient = webClient;
    }

    public void registerListener(final String executionId, final UUID actionExecutionId, final Consumer<ArtifactListener> registerFn) {
        // Nothing is sent until the registered component invokes this listener, and since each
        // upload blocks, the uploads run on that caller's thread.
        registerFn.accept(artifacts -> sendActionArtifactsInternal(executionId, actionExecutionId, artifacts));
    }

    private void sendActionArtifactsInternal(String executionId, UUID actionExecutionId, Map<String, InputStream> artifacts) {
        log.trace("Sending {} artifacts to platform", actionExecutionId);
        for (Map.Entry<String, InputStream> artifact : artifacts.entrySet()) {
            // The artifact name is the last path segment, e.g. 'log.txt' goes to
            // /agent/artifacts/<executionId>/<actionExecutionId>/log.txt.
            String url = "/agent/artifacts/%s/%s/%s".formatted(executionId, actionExecutionId, artifact.getKey());

            MultipartBodyBuilder builder = new MultipartBodyBuilder();
            builder.part("file", new MultipartInputStreamFileResource(artifact.getValue(), artifact.getKey()));

            webClient.post()
                .uri(uriBuilder -> uriBuilder.path(url).build())
                .contentType(MediaType.MULTIPART_FORM_DATA)
                .body(BodyInserters.fromMultipartData(builder.build()))
                .exchangeToMono(response -> {
                    // A non-2xx status is only logged and the loop goes on with the next artifact;
                    // the body is consumed either way.
                    if (response.statusCode().is2xxSuccessful()) {
                        log.debug("Sent {} artifact {} to platform", actionExecutionId, artifact);
                    } else {
                        log.warn("Unexpected Error sending artifacts for {} - HTTP-Status-Code {} - Response-Headers {}", actionExecutionId, response.statusCode(), response.headers().asHttpHeaders());
                    }
                    return response.bodyToMono(Void.class);
                })
                .block();
        }
    }

    /**
     * Supplies the artifact name as the multipart filename, which a plain InputStreamResource does
     * not provide.
     */
    private static class MultipartInputStreamFileResource extends InputStreamResourceOfUnknownSize {
        private final String filename;

        public MultipartInputStreamFileResource(InputStream inputStream, String filename) {
            super(inputStream);
            this.filename = filename;
        }

        @Override
        public String getFilename() {
            return filename;
        }
    }
}
