/*
 * Spring auto-configuration that builds the agent's outbound connectivity: the shared Jackson
 * mapper, the RSocket codecs and requester builder, an optional OAuth2 client manager with
 * optional mutual TLS, and the WebClient used for platform API calls. AgentAuthProperties decides
 * the path: with provider OAUTH2 the client manager bean exists and feeds both the RSocket
 * requester builder and the exchange filter added to the WebClient; otherwise both receive
 * nothing. The qualified object mapper is the one source of JSON rules for RSocket payloads and
 * WebClient bodies. Every WebClient built through the private createWebClient builder gets the
 * same 429 retry filter, headers and HTTP connector setup. Public static factories let code
 * outside the Spring context build the same mapper, strategies and clients.
 */
package com.altatro.connector.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.google.common.annotations.VisibleForTesting;
import com.altatro.common.AgentUtils;
import com.altatro.common.CustomDurationDeserializer;
import com.altatro.connector.rsocket.PlatformRSocketRequester;
import com.altatro.connector.utils.AgentIdExposureService;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.connector.utils.LogHttpCommunicationHandler;
import com.altatro.connector.utils.RsocketCommunicationWrapper;
import com.altatro.extensions.common.model.HttpMethodDeserializer;
import com.altatro.extensions.common.model.HttpMethodSerializer;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.ObservationRegistry;
import io.netty.channel.ChannelOption;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import nl.altindag.ssl.SSLFactory;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.metrics.web.reactive.client.ObservationWebClientCustomizer;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.codec.CharSequenceEncoder;
import org.springframework.core.codec.StringDecoder;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.security.oauth2.client.AuthorizedClientServiceReactiveOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.InMemoryReactiveOAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.OAuth2AuthorizationContext;
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.endpoint.AbstractWebClientReactiveOAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.WebClientReactiveClientCredentialsTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.WebClientReactivePasswordTokenResponseClient;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.reactive.function.client.ServerOAuth2AuthorizedClientExchangeFilterFunction;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.rsocket.metadata.BearerTokenAuthenticationEncoder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.DefaultClientRequestObservationConvention;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.netty.http.Http2SslContextSpec;
import reactor.netty.http.HttpProtocol;
import reactor.netty.http.client.HttpClient;
import reactor.netty.tcp.SslProvider;
import reactor.netty.transport.ProxyProvider;
import reactor.netty.transport.logging.AdvancedByteBufFormat;
import reactor.util.retry.Retry;

@AutoConfiguration
@EnableConfigurationProperties(AgentAuthProperties.class)
public class ConnectivityConfiguration {

  private static final Logger log = LoggerFactory.getLogger(ConnectivityConfiguration.class);
  /**
   * Used both as the registration id of the single ClientRegistration and as the default id of the
   * OAuth2 exchange filter, so the filter always finds that registration.
   */
  private static final String DEFAULT_REGISTRATION_ID = "default";
  /**
   * Caps consecutive retries per request in the 429 retry filter; with 3, one request is sent at
   * most four times.
   */
  private static final long MAX_RETRIES = 3;

  @Bean
  ConnectorConfig connectorConfig(AgentAuthProperties agentAuthProperties) {
    return new ConnectorConfig(
        agentAuthProperties.getProvider() == AgentAuthProperties.AuthenticationProvider.AGENT_KEY);
  }

  @Bean
  PlatformRSocketRequester.Builder platformRSocketRequesterBuilder(
      ConnectorConfig config, RSocketStrategies rSocketStrategies,
      ObjectProvider<ReactiveOAuth2AuthorizedClientManager> oAuth2AuthorizedClientManager) {
    // Registers a process-wide Reactor hook for errors that reach an operator after its subscriber
    // is gone; it is set every time this bean method runs.
    Hooks.onErrorDropped(
        e -> {
          // Only the error itself and its direct cause are checked, so a cancellation nested
          // deeper is still logged at error level.
          if (e instanceof CancellationException || e.getCause() instanceof CancellationException) {
            log.trace("Operator called default onErrorDropped", e);
          } else {
            log.error("Operator called default onErrorDropped", e);
          }
        });

    // The OAuth2 manager is looked up as optional because it exists only when
    // altatro.agent.auth.provider is OAUTH2. In the agent-key setup it is null.
    final PlatformRSocketRequester.Builder requesterBuilder =
        new PlatformRSocketRequester.Builder(
            rSocketStrategies,
            config.getAgentKey(),
            config.getProxyConfig(),
            configurer ->
                configurer.keepAlive(
                    config.getExperimentKeepAliveInterval(),
                    config.getExperimentKeepAliveTimeout()),
            oAuth2AuthorizedClientManager.getIfAvailable());
    // The connect timeout comes from the experiment timeout, not from the register timeout used by
    // the HTTP client.
    requesterBuilder.setConnectTimeout(config.getExperimentTimeout());
    return requesterBuilder;
  }

  @Bean
  @Qualifier("altatroObjectMapper")
  ObjectMapper objectMapper(ApplicationContext applicationContext) {
    return createObjectMapper(applicationContext);
  }

  @Bean
  @Qualifier("altatroYamlMapper")
  YAMLMapper yamlMapper() {
    YAMLMapper mapper = new YAMLMapper();
    mapper.registerModules(new ParameterNamesModule(), new JavaTimeModule(), new Jdk8Module());
    return mapper;
  }

  @Bean
  RSocketStrategies rSocketStrategies(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper, MeterRegistry meterRegistry) {
    return createRSocketStrategies(objectMapper, meterRegistry);
  }

  /**
   * Static entry point for callers outside Spring; it builds a fresh mapper with no application
   * context.
   */
  public static RSocketStrategies createRSocketStrategies(MeterRegistry meterRegistry) {
    return createRSocketStrategies(createObjectMapper(), meterRegistry);
  }

  private static RSocketStrategies createRSocketStrategies(
      ObjectMapper objectMapper, MeterRegistry meterRegistry) {
    // The mapper and meter registry are handed to RsocketCommunicationWrapper before the
    // strategies are built, so both use the same mapper.
    RsocketCommunicationWrapper.init(objectMapper, meterRegistry);
    // Encoders are tried in registration order, so a CharSequence payload is written as raw text
    // by CharSequenceEncoder before Jackson could turn it into a JSON string; the string decoder
    // only accepts text/plain, leaving JSON to Jackson.
    return RSocketStrategies.builder()
        .decoder(StringDecoder.textPlainOnly())
        .encoder(CharSequenceEncoder.allMimeTypes())
        .encoder(new BearerTokenAuthenticationEncoder())
        .encoder(new Jackson2JsonEncoder(objectMapper))
        .decoder(new Jackson2JsonDecoder(objectMapper))
        .build();
  }

  @Bean
  @ConditionalOnProperty(value = "altatro.agent.auth.provider", havingValue = "OAUTH2")
  ReactiveOAuth2AuthorizedClientManager authorizedClientManager(
      AgentAuthProperties agentAuthProperties,
      ConnectorConfig config,
      MeterRegistry meterRegistry) {

    final AgentAuthProperties.OAuth2 oauth2 = agentAuthProperties.getOauth2();

    // Stays null without a client certificate, which makes createHttpConnector fall back to the
    // default client TLS setup.
    SslProvider.ProtocolSslContextSpec sslContext = null;
    if (oauth2.getClientCert() == null) {
      log.info("Configuring OAuth2 (issuerUri={}, tokenUri={})", oauth2.getIssuerUri(), oauth2.getTokenUri());
    } else {
      log.info(
          "Configuring OAuth2 using mutual TLS (issuerUri={}, tokenUri={}, keyFile={}, chainFile={})",
          oauth2.getIssuerUri(),
          oauth2.getTokenUri(),
          oauth2.getClientCert().getKeyFile(),
          oauth2.getClientCert().getChainFile());

      sslContext = createReloadingSslContext(oauth2, meterRegistry);
    }

    // Dedicated client for the token endpoint and issuer discovery, with a fixed 5-second timeout
    // and the same proxy as the platform client; it has none of the platform client's filters, so
    // no 429 retries and no OAuth2 filter.
    WebClient webClient =
        WebClient.builder()
            .clientConnector(
                createHttpConnector(config.getProxyConfig(), Duration.ofSeconds(5), sslContext))
            .build();
    // One customizer is applied to both grant-type response clients, so client-credentials and
    // password token requests share the WebClient and the audience rule.
    Consumer<AbstractWebClientReactiveOAuth2AccessTokenResponseClient<?>> responseClientCustomizer =
        client -> {
          client.setWebClient(webClient);

          // Only add an `audience` parameter to the token request when one is configured.
          if (StringUtils.hasText(oauth2.getAudience())) {
            // The converter runs per token request and reads the audience again each time, adding
            // it next to the standard form parameters.
            client.addParametersConverter(
                source -> {
                  MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
                  parameters.add("audience", oauth2.getAudience());
                  return parameters;
                });
          }
        };

    // Both grant types are enabled; the grant type on the registration decides which provider
    // actually issues the token.
    final ReactiveOAuth2AuthorizedClientProvider clientProvider =
        ReactiveOAuth2AuthorizedClientProviderBuilder.builder()
            .clientCredentials(
                clientCredentialsBuilder -> {
                  WebClientReactiveClientCredentialsTokenResponseClient
                      accessTokenResponseClient =
                      new WebClientReactiveClientCredentialsTokenResponseClient();
                  responseClientCustomizer.accept(accessTokenResponseClient);
                  clientCredentialsBuilder.accessTokenResponseClient(accessTokenResponseClient);
                })
            .password(
                passwordBuilder -> {
                  WebClientReactivePasswordTokenResponseClient accessTokenResponseClient =
                      new WebClientReactivePasswordTokenResponseClient();
                  responseClientCustomizer.accept(accessTokenResponseClient);
                  passwordBuilder.accessTokenResponseClient(accessTokenResponseClient);
                })
            .build();

    ClientRegistration.Builder builder;
    // Without a token URI the endpoints are taken from the issuer location, resolved by
    // WorkaroundClientRegistrations through the same WebClient, so discovery uses the same proxy
    // and mutual TLS.
    if (!StringUtils.hasText(oauth2.getTokenUri())) {
      builder =
          WorkaroundClientRegistrations.fromOidcIssuerLocation(oauth2.getIssuerUri(), webClient);
    } else {
      builder =
          ClientRegistration.withRegistrationId(DEFAULT_REGISTRATION_ID)
              .issuerUri(oauth2.getIssuerUri())
              .tokenUri(oauth2.getTokenUri());
    }

    // Only overrides the client authentication method when one is configured; otherwise the
    // builder's default stays.
    if (StringUtils.hasText(oauth2.getClientAuthenticationMethod())) {
      builder.clientAuthenticationMethod(
          new ClientAuthenticationMethod(oauth2.getClientAuthenticationMethod()));
    }

    // The registration id is set again here so that, on either path, it ends up as
    // DEFAULT_REGISTRATION_ID; the grant type string, for example "client_credentials" or
    // "password", is used as given.
    final ClientRegistration registration =
        builder
            .registrationId(DEFAULT_REGISTRATION_ID)
            .clientId(oauth2.getClientId())
            .clientSecret(oauth2.getClientSecret())
            .authorizationGrantType(new AuthorizationGrantType(oauth2.getAuthorizationGrantType()))
            .build();

    final ReactiveClientRegistrationRepository clientRegistrations =
        new InMemoryReactiveClientRegistrationRepository(registration);
    final InMemoryReactiveOAuth2AuthorizedClientService clientService =
        new InMemoryReactiveOAuth2AuthorizedClientService(clientRegistrations);
    // The authorized client service keeps obtained tokens in memory, so the manager reuses a token
    // until the provider decides a new one is needed.
    final AuthorizedClientServiceReactiveOAuth2AuthorizedClientManager authorizedClientManager =
        new AuthorizedClientServiceReactiveOAuth2AuthorizedClientManager(
            clientRegistrations, clientService);
    authorizedClientManager.setAuthorizedClientProvider(clientProvider);
    // The password grant needs username and password in the authorization context; for any other
    // grant type no attributes mapper is set.
    if (AuthorizationGrantType.PASSWORD.getValue().equals(oauth2.getAuthorizationGrantType())) {
      authorizedClientManager.setContextAttributesMapper(
          request -> {
            Map<String, Object> contextAttributes = new HashMap<>();
            // A blank username or password is replaced by a fixed placeholder, so the token
            // request is still sent and the token endpoint decides the outcome.
            contextAttributes.put(
                OAuth2AuthorizationContext.USERNAME_ATTRIBUTE_NAME,
                StringUtils.hasText(oauth2.getUsername())
                    ? oauth2.getUsername()
                    : "username-not-set");
            contextAttributes.put(
                OAuth2AuthorizationContext.PASSWORD_ATTRIBUTE_NAME,
                StringUtils.hasText(oauth2.getPassword())
                    ? oauth2.getPassword()
                    : "password-not-set");
            return Mono.just(contextAttributes);
          });
    }
    return authorizedClientManager;
  }

  @NotNull
  private static SslProvider.ProtocolSslContextSpec createReloadingSslContext(
      AgentAuthProperties.OAuth2 oauth2, MeterRegistry meterRegistry) {
    SSLFactory baseSslFactory =
        SslContextInitializer.initialize(
                new SslContextInitializer.SslOptions(
                    oauth2.getServerCert(),
                    oauth2.getClientCert().getChainFile(),
                    oauth2.getClientCert().getKeyFile(),
                    oauth2.getClientCert().getPassword(),
                    SslContextInitializer.HostnameVerification.STRICT),
                meterRegistry)
            .sslFactory();

    return Http2SslContextSpec.forClient()
        .configure(
            sslContextBuilder -> {
              final SslContextBuilder builder = SslContextBuilder.forClient();
              builder
                  .ciphers(
                      baseSslFactory.getCiphers(),
                      SupportedCipherSuiteFilter.INSTANCE)
                  .protocols(baseSslFactory.getProtocols());
              // Key and trust managers from the SSLFactory are applied to Netty's client builder
              // only when the factory provides them.
              baseSslFactory.getKeyManager().ifPresent(sslContextBuilder::keyManager);
              baseSslFactory.getTrustManager().ifPresent(sslContextBuilder::trustManager);
            });
  }

  @Bean
  @ConditionalOnProperty(value = "altatro.agent.auth.provider", havingValue = "OAUTH2")
  ServerOAuth2AuthorizedClientExchangeFilterFunction oauthFilter(
      ReactiveOAuth2AuthorizedClientManager clientManager) {
    ServerOAuth2AuthorizedClientExchangeFilterFunction oauth =
        new ServerOAuth2AuthorizedClientExchangeFilterFunction(clientManager);
    oauth.setDefaultClientRegistrationId(DEFAULT_REGISTRATION_ID);
    return oauth;
  }

  @Bean
  AgentIdExposureService agentIdExposureService(
      AgentIdentifierService agentIdentifierService) {
    return new AgentIdExposureService(agentIdentifierService);
  }

  @Bean
  WebClient webClient(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
      ConnectorConfig config,
      ObservationRegistry observationRegistry,
      @Autowired(required = false) ServerOAuth2AuthorizedClientExchangeFilterFunction oauthFilter,
      AgentIdExposureService agentIdExposureService) {

    // The configured buffer size is in KiB and is converted to bytes; for example 512 gives 524288
    // bytes of in-memory body limit.
    final ExchangeStrategies exchangeStrategies =
        createExchangeStrategies(objectMapper, config.getHttpMaxBufferSize() * 1024);
    final ClientHttpConnector httpConnector =
        createHttpConnector(config.getProxyConfig(), config.getRegisterTimeout(), null);
    final ObservationWebClientCustomizer observationWebClientCustomizer =
        new ObservationWebClientCustomizer(
            observationRegistry, new DefaultClientRequestObservationConvention("platform.api.call"));

    return createWebClient(
            config.getAgentKey(), exchangeStrategies, httpConnector, config.isGzipEnabled())
        .filters(
            filters -> {
              filters.add(agentIdExposureService.addHeader());
              if (oauthFilter != null) {
                filters.add(oauthFilter);
              }
            })
        .apply(observationWebClientCustomizer::customize)
        .baseUrl(config.getRegisterUrl())
        .build();
  }

  @VisibleForTesting
  public static WebClient createWebClient(Duration timeout, String rootUri, String agentKey) {
    // Responses are limited to 1 MiB in memory here.
    final ExchangeStrategies strategies = createExchangeStrategies(createObjectMapper(), 1024 * 1024);
    final ClientHttpConnector httpConnector = createHttpConnector(ProxyConfig.EMPTY, timeout, null);
    return createWebClient(agentKey, strategies, httpConnector, true).baseUrl(rootUri).build();
  }

  private static WebClient.Builder createWebClient(
      String agentKey,
      ExchangeStrategies strategies,
      ClientHttpConnector connector,
      boolean enableGzip) {
    // Both the default headers and the filter below apply to every client built here, including
    // those from the static helper.
    final WebClient.Builder builder =
        WebClient.builder()
            .exchangeStrategies(strategies)
            .clientConnector(connector)
            .defaultHeader("Content-Type", "application/json")
            .defaultHeader("Accept", "application/json")
            .defaultHeader("User-Agent", getUserAgent(agentKey));
    // The filter wraps the whole downstream exchange, so a retry resubscribes and sends the
    // request again through every later filter.
    builder.filter(
        (request, next) ->
            next.exchange(request)
                .flatMap(
                    response -> {
                      // RateLimit-Reset is preferred and Retry-After is the fallback; a missing or
                      // non-integer value becomes 0, which selects the computed backoff below.
                      if (response.statusCode().isSameCodeAs(HttpStatus.TOO_MANY_REQUESTS)) {
                        String resetHeader =
                            response.headers().asHttpHeaders().getFirst("RateLimit-Reset");
                        if (org.apache.commons.lang3.StringUtils.isBlank(resetHeader)) {
                          resetHeader =
                              response.headers().asHttpHeaders().getFirst("Retry-After");
                        }
                        int retryInSeconds = parseAsIntOrDefault(resetHeader, 0);
                        // A 429 is turned into an error here so the retryWhen below can see it.
                        // Without this step a 429 response would pass through as a normal value
                        // and would never be retried. Its body is released first, so the
                        // connection goes back to the pool.
                        return response
                            .releaseBody()
                            .then(Mono.error(new TooManyRequestsException(retryInSeconds)));
                      } else {
                        return Mono.just(response);
                      }
                    })
                .retryWhen(
                    Retry.from(
                        signals ->
                            signals.flatMap(
                                signal -> {
                                  // totalRetriesInARow starts at 0, so retries 0, 1 and 2 are
                                  // allowed and the fourth failure is passed on as the final
                                  // error.
                                  if (signal.totalRetriesInARow() >= MAX_RETRIES) {
                                    return Mono.error(signal.failure());
                                  } else {
                                    Throwable failure = signal.failure();
                                    if (failure instanceof TooManyRequestsException tooManyRequests) {
                                      int retryAfterSeconds = tooManyRequests.retryAfterSeconds;
                                      // With no usable header the wait is 3 + 3^n seconds: 4 s,
                                      // then 6 s, then 12 s for n = 0, 1, 2.
                                      if (retryAfterSeconds == 0) {
                                        retryAfterSeconds =
                                            (int)
                                                (3
                                                    + Math.pow(3, signal.totalRetriesInARow()));
                                      }
                                      log.info(
                                          "Too many requests, retry {} after {} seconds to {} {}",
                                          signal.totalRetriesInARow() + 1,
                                          retryAfterSeconds,
                                          request.method(),
                                          request.url());

                                      return Mono.delay(Duration.ofSeconds(retryAfterSeconds));
                                    } else {
                                      // Any failure other than a 429, such as a timeout or
                                      // connection error, is retried at once with no delay, up to
                                      // the same cap.
                                      return Mono.just(signals);
                                    }
                                  }
                                }))));
    // Added after the retry filter, so the gzip filter sits inside it and runs again on each
    // retry.
    if (enableGzip) {
      builder.filters(filters -> filters.add(new GzipExchangeFilter()));
    }
    // The raw key goes in X-Agent-Key, while the User-Agent carries only its masked form.
    if (agentKey != null) {
      builder.defaultHeader("X-Agent-Key", agentKey);
    }
    return builder;
  }

  private static int parseAsIntOrDefault(String resetHeader, int defaultValue) {
    // Blank input and any parse failure both give the default; for example "30" gives 30, while
    // "1.5" or a date-form Retry-After gives 0.
    try {
      return org.apache.commons.lang3.StringUtils.isBlank(resetHeader)
          ? defaultValue
          : Integer.parseInt(resetHeader);
    } catch (Exception e) { // NOSONAR
      return defaultValue;
    }
  }

  /**
   * Checked exception used only to signal a 429 to the retry logic; retryAfterSeconds of 0 means
   * the response carried no usable wait time.
   */
  public static class TooManyRequestsException extends Exception {
    private final int retryAfterSeconds;

    public TooManyRequestsException(int retryAfterSeconds) {
      super("Too many requests, retry in " + retryAfterSeconds + " seconds");
      this.retryAfterSeconds = retryAfterSeconds;
    }
  }

  private static ExchangeStrategies createExchangeStrategies(
      ObjectMapper objectMapper, int maxInMemorySize) {
    // The Jackson codecs are limited to the listed media types, so a body with any other JSON
    // subtype is not handled by them.
    return ExchangeStrategies.builder()
        .codecs(
            codecs -> {
              MediaType[] mediaTypes = {
                MediaType.APPLICATION_JSON, MediaType.parseMediaType("application/problem+json"),
                MediaType.parseMediaType("application/vnd.altatro.agent.v1+json"),
                MediaType.parseMediaType("application/vnd.altatro.agent.v2+json"),
                MediaType.parseMediaType("application/vnd.altatro.api.targets-v2+json"),
                MediaType.parseMediaType("application/vnd.altatro.targets.v3+json")
              };
              // Caps how many bytes any default codec buffers in memory for one body.
              codecs.defaultCodecs().maxInMemorySize(maxInMemorySize);
              codecs
                  .defaultCodecs()
                  .jackson2JsonEncoder(new Jackson2JsonEncoder(objectMapper, mediaTypes));
              codecs
                  .defaultCodecs()
                  .jackson2JsonDecoder(new Jackson2JsonDecoder(objectMapper, mediaTypes));
            })
        .build();
  }

  private static ClientHttpConnector createHttpConnector(
      ProxyConfig proxyConfig,
      Duration timeout,
      SslProvider.ProtocolSslContextSpec sslContextBuilder) {
    HttpClient client;

    // ALTATRO_AGENT_WEBCLIENT_USE_POOL decides between a pooled and a non-pooled connection provider.
    String usePool = AgentUtils.getConfigParam("ALTATRO_AGENT_WEBCLIENT_USE_POOL", "true");
    if (usePool.equalsIgnoreCase("true")) {
      // Both branches configure the same client: the logging handler first in each connection's
      // pipeline, HTTP/2 with HTTP/1.1 as an option, DEBUG text wiretap, and one timeout for the
      // response and, in milliseconds, for connecting; for example 5 s gives 5000 ms.
      client =
          HttpClient.create()
              .doOnRequest((request, connection) ->
                  connection.addHandlerFirst(LogHttpCommunicationHandler.INSTANCE)
              )
              .protocol(HttpProtocol.H2, HttpProtocol.HTTP11)
              .wiretap("reactor.netty.http.client.HttpClient.wiretap", LogLevel.DEBUG, AdvancedByteBufFormat.TEXTUAL, StandardCharsets.UTF_8)
              .responseTimeout(timeout)
              .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) timeout.toMillis());
    } else {
      client =
          HttpClient.newConnection()
              .doOnRequest((request, connection) ->
                  connection.addHandlerFirst(LogHttpCommunicationHandler.INSTANCE)
              )
              .protocol(HttpProtocol.H2, HttpProtocol.HTTP11)
              .wiretap("reactor.netty.http.client.HttpClient.wiretap", LogLevel.DEBUG, AdvancedByteBufFormat.TEXTUAL, StandardCharsets.UTF_8)
              .responseTimeout(timeout)
              .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) timeout.toMillis());
    }

    // TLS is configured on every client; a supplied spec carries the mutual TLS setup, otherwise
    // Reactor Netty's default client context is used.
    if (sslContextBuilder != null) {
      client = client.secure(secure -> secure.sslContext(sslContextBuilder));
    } else {
      client = client.secure();
    }

    if (proxyConfig.isPresent()) {
      client =
          client.proxy(
              proxy -> {
                // The protocol defaults to HTTP; otherwise it is upper-cased and matched to a
                // ProxyProvider.Proxy name, so "socks5" gives SOCKS5 and an unknown name throws
                // IllegalArgumentException.
                ProxyProvider.Proxy type = ProxyProvider.Proxy.HTTP;
                if (StringUtils.hasText(proxyConfig.getProtocol())) {
                  type = ProxyProvider.Proxy.valueOf(proxyConfig.getProtocol().toUpperCase());
                }
                ProxyProvider.Builder builder =
                    proxy.type(type).host(proxyConfig.getHost()).port(proxyConfig.getPort());
                if (proxyConfig.hasCredentials()) {
                  // The password function ignores its argument and always returns the configured
                  // password.
                  builder.username(proxyConfig.getUser()).password(u -> proxyConfig.getPassword());
                }
            });
    }
    return new ReactorClientHttpConnector(client);
  }

  private static String getUserAgent(String agentKey) {
    String userAgent = "altatro-agent";
    if (agentKey != null && agentKey.length() > 5) {
      // Only the last five characters of the key are masked. For example "abcdefgh" becomes
      // "altatro-agent/abcxxxxx". A key of five characters or fewer, or a null key, gives just
      // "altatro-agent".
      userAgent = userAgent + "/" + agentKey.substring(0, agentKey.length() - 5) + "xxxxx";
    }
    return userAgent;
  }

  public static ObjectMapper createObjectMapper() {
    return createObjectMapper(null);
  }

  /**
   * A null context only skips the context wiring; every other setting is the same for the bean and
   * the static mapper.
   */
  public static ObjectMapper createObjectMapper(ApplicationContext applicationContext) {

    Jackson2ObjectMapperBuilder builder = Jackson2ObjectMapperBuilder.json();
    if (applicationContext != null) {
      builder.applicationContext(applicationContext);
    }
    // Dates are written as ISO strings rather than timestamps, enums match case-insensitively,
    // null fields are omitted, and Duration and HttpMethod use the project's own (de)serializers.
    return builder
        .modulesToInstall(new ParameterNamesModule(), new JavaTimeModule(), new Jdk8Module())
        .featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .featuresToEnable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
        .serializationInclusion(JsonInclude.Include.NON_NULL)
        .deserializerByType(Duration.class, CustomDurationDeserializer.INSTANCE)
        .deserializerByType(HttpMethod.class, new HttpMethodDeserializer())
        .serializerByType(HttpMethod.class, new HttpMethodSerializer())
        .build();
  }
}
