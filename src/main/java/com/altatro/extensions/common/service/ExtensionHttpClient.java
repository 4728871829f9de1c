/*
 * Sends HTTP requests to extension endpoints through RestTemplates that are built lazily and
 * cached per unix socket path, where a null path means an ordinary TCP connection. The exchange
 * overloads fill in headers and the method, then getRestTemplate looks up the cache. The cache
 * loader createRestTemplate builds a Jetty client, wraps it in interceptors and finishes it with
 * the shared builder configured in the constructor. Each cache entry carries a cleanup action that
 * stops its Jetty client and any certificate watching. Caffeine runs that action when an entry
 * expires, is evicted or is invalidated, and destroy invalidates all entries at shutdown.
 */
package com.altatro.extensions.common.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.annotations.VisibleForTesting;
import com.altatro.common.AgentUtils;
import com.altatro.connector.configuration.SslContextInitializer;
import com.altatro.extensions.common.configuration.ExtensionKitProperties;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.model.UsernameAndPassword;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentelemetry.api.OpenTelemetry;

import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.transport.HttpClientTransportDynamic;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;
import org.springframework.http.client.JettyClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Note: We create a new RestTemplate for each unique unix socket (or none).
 */
public class ExtensionHttpClient {

  private static final Logger log = LoggerFactory.getLogger(ExtensionHttpClient.class);

  /**
   * Keyed by unix socket path, so equal paths share one template and one Jetty client.
   */
  private final LoadingCache<CacheKey, CacheEntry> restTemplateCache;

  /**
   * Already carries the Jackson and form converters and the OpenTelemetry interceptor; each cache
   * load adds its own connect timeout and request factory, and since RestTemplateBuilder returns a
   * new builder from each setter, those per-key settings never change this field.
   */
  private final RestTemplateBuilder restTemplateBuilder;
  private final ExtensionKitProperties extensionKit;

  public ExtensionHttpClient(
      ObjectMapper objectMapper,
      OpenTelemetry openTelemetry,
      ExtensionKitProperties extensionKit,
      RestTemplateBuilder restTemplateBuilder,
      MeterRegistry meterRegistry) {
    this.extensionKit = extensionKit;
    // Entries idle for one minute expire and at most 100 are kept; the removal listener runs each
    // removed entry's destroy action, so a removed template's Jetty client and certificate watcher
    // are stopped.
    this.restTemplateCache =
        Caffeine.newBuilder()
            .expireAfterAccess(Duration.ofMinutes(1))
            .maximumSize(100)
            .<CacheKey, CacheEntry>removalListener(
                (key, value, cause) -> {
                  value.destroy().run();
                })
            .build(key -> createRestTemplate(key, meterRegistry));

    var jacksonMessageConverter = new MappingJackson2HttpMessageConverter(objectMapper);
    var formHttpMessageConverter = new FormHttpMessageConverter();
    // Lets multipart requests encode their parts as JSON with the same ObjectMapper.
    formHttpMessageConverter.addPartConverter(jacksonMessageConverter);
    // The OpenTelemetry interceptor is set on the builder, so it ends up on every cached template;
    // whether bodies are recorded is read once, here.
    this.restTemplateBuilder =
        restTemplateBuilder
            .messageConverters(jacksonMessageConverter, formHttpMessageConverter)
            .interceptors(
                new OpenTelemetryExtensionRestTemplateInterceptor(
                    openTelemetry, ExtensionHttpClient.class.getName(), isRecordBodyInOpenTelemetry()));
  }

  @PreDestroy
  public void destroy() {
    // invalidateAll hands every entry to the removal listener; cleanUp then runs any pending cache
    // maintenance.
    this.restTemplateCache.invalidateAll();
    this.restTemplateCache.cleanUp();
  }

  public <T> ResponseEntity<T> exchange(HttpEndpointRef ref, Class<T> responseType) {
    return exchange(ref, null, responseType);
  }

  public <T> ResponseEntity<T> exchange(
      HttpEndpointRef ref, @Nullable Object body, Class<T> responseType) {
    return exchange(ref, body, responseType, new HttpHeaders());
  }

  /**
   * The given headers object is modified in place. With basic credentials an Authorization header
   * is added and Accept is set to JSON only; without them Accept stays as the caller set it. A
   * null method means GET, and a body with GET is rejected before any connection, e.g. a ref
   * without a method plus body {"a":1} throws IllegalArgumentException.
   */
  public <T> ResponseEntity<T> exchange(
      HttpEndpointRef ref, @Nullable Object body, Class<T> responseType, HttpHeaders headers) {
    UsernameAndPassword basic = ref.getBasic();
    if (basic != null) {
      headers.setBasicAuth(basic.username(), basic.password());
      headers.setAccept(List.of(MediaType.APPLICATION_JSON));
    }

    HttpMethod method = ref.getMethod() != null ? ref.getMethod() : HttpMethod.GET;
    if (body != null && method == HttpMethod.GET) {
      throw new IllegalArgumentException("GET requests cannot have a body");
    }

    return getRestTemplate(ref)
        .exchange(ref.getUrl(), method, new HttpEntity<>(body, headers), responseType);
  }

  @VisibleForTesting
  RestTemplate getRestTemplate(HttpEndpointRef ref) {
    // A null unix socket yields the key of the plain TCP template, shared by every such endpoint.
    var cacheKey = new CacheKey(ref.getUnixSocket());
    var cacheEntry = restTemplateCache.get(cacheKey);
    // createRestTemplate always returns a new CacheEntry, so this guard is not expected to fire.
    if (cacheEntry == null) {
      throw new IllegalStateException("Cache entries should never be null");
    }
    return cacheEntry.restTemplate;
  }

  /**
   * Adds a Request-Timeout header, in whole seconds, to every request sent through the template.
   */
  private static ClientHttpRequestInterceptor createRequestHeaderTimeoutInterceptor(
      int timeout) {
    var value = Integer.toString(timeout);
    return (request, body, execution) -> {
      request.getHeaders().add("Request-Timeout", value);
      return execution.execute(request, body);
    };
  }

  /**
   * Turns an IllegalArgumentException with the message 'Self-suppression not permitted', which
   * Throwable.addSuppressed throws when an exception is added to itself, into an IOException. The
   * cause is rethrown if it already is an IOException and is wrapped otherwise. Any other
   * IllegalArgumentException passes through unchanged.
   */
  private static ClientHttpRequestInterceptor createJettyBugWorkaroundInterceptor() {
    return (request, body, execution) -> {
      try {
        return execution.execute(request, body);
      } catch (IllegalArgumentException ex) {
        if ("Self-suppression not permitted".equals(ex.getMessage())) {
          var cause = ex.getCause();
          if (cause instanceof IOException ioException) {
            throw ioException;
          }
          throw new IOException(ex.getCause());
        }
        throw ex;
      }
    };
  }

  private CacheEntry createRestTemplate(CacheKey cacheKey, MeterRegistry meterRegistry) {
    // Mutual TLS is set up only when a client certificate is configured. This runs before the
    // socket type is chosen, so unix socket entries also get the cleanup, even though only the TCP
    // connector uses the SSL factory.
    SslContextFactory.Client sslContextFactory = null;
    Runnable sslCleanup;
    if (extensionKit.getClientCert() != null) {
      log.info(
          "Configuring extension http client using mutual TLS (keyFile={}, chainFile={})",
          extensionKit.getClientCert().getKeyFile(),
          extensionKit.getClientCert().getChainFile());

      final SslContextInitializer.SslResult initializeResult =
          SslContextInitializer.initialize(
              new SslContextInitializer.SslOptions(
                  extensionKit.getServerCert(),
                  extensionKit.getClientCert().getChainFile(),
                  extensionKit.getClientCert().getKeyFile(),
                  extensionKit.getClientCert().getPassword(),
                  extensionKit.getHostnameVerification()),
              meterRegistry);

      sslContextFactory = new SslContextFactory.Client();
      // Both UNSAFE modes clear the endpoint identification algorithm, which turns off Jetty's own
      // hostname check; the verifier from the initializer is still installed below.
      if (extensionKit.getHostnameVerification() == SslContextInitializer.HostnameVerification.UNSAFE_IP_ADDRESSES
          || extensionKit.getHostnameVerification() == SslContextInitializer.HostnameVerification.UNSAFE) {
        sslContextFactory.setEndpointIdentificationAlgorithm(null);
      }
      sslContextFactory.setSslContext(initializeResult.sslFactory().getSslContext());
      sslContextFactory.setHostnameVerifier(initializeResult.sslFactory().getHostnameVerifier());
      // Stops the certificate and key file watcher that initialize started; a failure is only
      // logged, so the Jetty shutdown in the destroy action still runs.
      sslCleanup =
          () -> {
            try {
              initializeResult.stopWatching().stop();
            } catch (IOException e) {
              log.warn("Failed to stop watching certificate/key files.", e);
            }
          };
    } else {
      sslCleanup = null;
    }

    HttpClient httpClient;
    // The unix socket connector gets no SSL factory, no idle or connect timeout and no
    // per-destination limits here; only the request factory timeouts below apply to it.
    if (cacheKey.unixSocket != null) {
      var clientConnector = ClientConnector.forUnixDomain(cacheKey.unixSocket);
      httpClient =
          new HttpClient(
              new HttpClientTransportDynamic(clientConnector));
    } else {
      var clientConnector = new ClientConnector();
      clientConnector.setSslContextFactory(sslContextFactory);
      // The idle timeout reuses the read timeout, so an idle pooled connection is closed after the
      // same duration.
      clientConnector.setIdleTimeout(extensionKit.getTimeout().getRead());
      clientConnector.setConnectTimeout(extensionKit.getTimeout().getConnect());

      httpClient =
          new HttpClient(
              new HttpClientTransportDynamic(clientConnector));
      httpClient.setMaxConnectionsPerDestination(extensionKit.getClient().getMaxConnectionsPerDestination());
      httpClient.setMaxRequestsQueuedPerDestination(extensionKit.getClient().getMaxRequestsQueuedPerDestination());
    }

    JettyClientHttpRequestFactory jhrf = new JettyClientHttpRequestFactory(httpClient);
    jhrf.setConnectTimeout(extensionKit.getTimeout().getConnect());
    jhrf.setReadTimeout(extensionKit.getTimeout().getRead());

    List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
    interceptors.add(createJettyBugWorkaroundInterceptor());
    // The header value is the read timeout in whole seconds times the factor, cast to int; e.g. a
    // 30-second read timeout with factor 2 gives 'Request-Timeout: 60', and a 1500 ms read timeout
    // counts as 1 second before multiplying.
    interceptors.add(
        createRequestHeaderTimeoutInterceptor(
            (int)
                (extensionKit.getTimeout().getRead().toSeconds()
                    * extensionKit.getTimeout().getFactorRequestTimeoutHeader())));

    // Interceptors run in list order, so the workaround wraps the timeout interceptor and the
    // Jetty call and sees their exceptions.
    InterceptingClientHttpRequestFactory hrf =
        new InterceptingClientHttpRequestFactory(jhrf, interceptors);
    // RestTemplate puts the builder's OpenTelemetry interceptor in front of this buffering
    // factory, so that interceptor can read the response body into a span and the converters can
    // still read it again.
    RestTemplate restTemplate =
        restTemplateBuilder
            .setConnectTimeout(extensionKit.getTimeout().getConnect())
            .requestFactory(() -> new BufferingClientHttpRequestFactory(hrf))
            .build();
    // The destroy action stops certificate watching first, then the Jetty client; a Jetty stop
    // failure is logged and swallowed, so cache removal does not throw.
    return new CacheEntry(
        restTemplate,
        () -> {
          if (sslCleanup != null) {
            sslCleanup.run();
          }
          try {
            httpClient.stop();
          } catch (Exception e) {
            log.warn("Failed to stop jetty client.", e);
          }
        });
  }

  /**
   * Only a case-insensitive "true" enables body recording; a missing or any other value leaves it
   * off.
   */
  private boolean isRecordBodyInOpenTelemetry() {
    return "true".equalsIgnoreCase(
        AgentUtils.getConfigParam("ALTATRO_AGENT_OPEN_TELEMETRY_BODY_SPAN_ENABLED", "false"));
  }

  /**
   * Pairs a template with the action that releases its Jetty client and certificate watcher.
   */
  private record CacheEntry(@NotNull RestTemplate restTemplate, @NotNull Runnable destroy) {}

  /**
   * Record equality on the path decides template reuse, and null stands for the TCP template.
   */
  private record CacheKey(@Nullable Path unixSocket) {}
}
