/*
 * Compresses the bodies of outgoing WebClient requests. filter swaps the request's body inserter
 * for GZipBodyInserter, which runs the original inserter against a GZipClientHttpRequest wrapper.
 * That wrapper changes the headers and gzips every buffer before the real request writes it.
 * Requests that declare a zero length or a multipart/form-data type pass through unchanged.
 */
package com.altatro.connector.configuration;

import com.altatro.connector.utils.GzipUtil;

import java.io.IOException;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ClientHttpRequest;
import org.springframework.http.client.reactive.ClientHttpRequestDecorator;
import org.springframework.web.reactive.function.BodyInserter;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class GzipExchangeFilter implements ExchangeFilterFunction {
  @Override
  public Mono<ClientResponse> filter(ClientRequest request, ExchangeFunction next) {
    // getContentLength is -1 when the length is unknown, so only an explicit zero skips
    // compression.
    if (request.headers().getContentLength() == 0
        || MediaType.MULTIPART_FORM_DATA.equals(request.headers().getContentType())) {
      return next.exchange(request);
    }

    // ClientRequest.from keeps the method, URL, headers and attributes and replaces only the body.
    return next.exchange(
        ClientRequest.from(request).body(new GZipBodyInserter<>(request.body())).build());
  }

  private static class GZipBodyInserter<T, M extends ClientHttpRequest>
      implements BodyInserter<T, M> {
    private final BodyInserter<T, ? super ClientHttpRequest> upstream;

    private GZipBodyInserter(BodyInserter<T, ? super ClientHttpRequest> upstream) {
      this.upstream = upstream;
    }

    @Override
    public Mono<Void> insert(M outputMessage, Context context) {
      // The original inserter serializes the body as before; only the request it writes into is
      // wrapped.
      return upstream.insert(new GZipClientHttpRequest(outputMessage), context);
    }
  }

  private static class GZipClientHttpRequest extends ClientHttpRequestDecorator {
    public GZipClientHttpRequest(ClientHttpRequest delegate) {
      super(delegate);
    }

    @Override
    public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
      // The declared length describes the uncompressed body, so it is removed. The headers must be
      // changed here, before the delegate writes and commits them.
      getDelegate().getHeaders().remove(HttpHeaders.CONTENT_LENGTH);
      getDelegate().getHeaders().set(HttpHeaders.CONTENT_ENCODING, "gzip");
      return super.writeWith(gzip(body));
    }

    @Override
    public Mono<Void> writeAndFlushWith(Publisher<? extends Publisher<? extends DataBuffer>> body) {
      getDelegate().getHeaders().remove(HttpHeaders.CONTENT_LENGTH);
      getDelegate().getHeaders().set(HttpHeaders.CONTENT_ENCODING, "gzip");
      // Each inner publisher is compressed on its own, so every flushed chunk is separately
      // gzipped.
      return super.writeAndFlushWith(Flux.from(body).map(this::gzip));
    }

    /**
     * Each incoming buffer is passed to GzipUtil.gzip by itself, so a body that arrives as three
     * buffers produces three compressed output buffers.
     */
    private Flux<? extends DataBuffer> gzip(Publisher<? extends DataBuffer> body) {
      return Flux.from(body)
          .flatMap(
              buffer -> {
                try {
                  byte[] bytes = new byte[buffer.readableByteCount()];
                  buffer.read(bytes);

                  // The source buffer is released once its bytes are copied, because no other code
                  // reads it after this point.
                  DataBufferUtils.release(buffer);
                  return Mono.just(bufferFactory().wrap(GzipUtil.gzip(bytes)));
                } catch (IOException e) {
                  // The IOException becomes an error signal, so the write fails.
                  return Mono.error(e);
                }
              });
    }
  }
}
