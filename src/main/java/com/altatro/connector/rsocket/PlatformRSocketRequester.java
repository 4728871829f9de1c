/*
 * Wraps a Spring RSocket requester so that every request it starts carries the agent's identity.
 * Builder.connect picks a TCP or WebSocket transport from the URI scheme, applies the connect
 * timeout and an optional proxy, and passes the resulting requester to the private constructor.
 * Each route call builds fresh metadata from the agent key and id and merges in the caller's
 * extras. When an OAuth2 client manager was given, it also blocks to fetch a bearer token and
 * attaches it as authentication metadata.
 */
package com.altatro.connector.rsocket;

import com.altatro.connector.configuration.ProxyConfig;

import io.netty.channel.ChannelOption;
import io.netty.handler.logging.LogLevel;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.transport.ClientTransport;
import io.rsocket.transport.netty.client.TcpClientTransport;
import io.rsocket.transport.netty.client.WebsocketClientTransport;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.messaging.rsocket.RSocketConnectorConfigurer;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientManager;
import org.springframework.security.rsocket.metadata.BearerTokenMetadata;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.netty.http.client.HttpClient;
import reactor.netty.tcp.TcpClient;
import reactor.netty.transport.ClientTransportConfig;
import reactor.netty.transport.ProxyProvider;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

public class PlatformRSocketRequester {
	private final UUID agentId;
	private final RSocketRequester rSocketRequester;
	private final String agentKey;
	private final URI uri;
	private final ReactiveOAuth2AuthorizedClientManager oAuth2AuthorizedClientManager;

	/**
	 * agentKey and oAuth2AuthorizedClientManager may be null: a null key drops the key header, and
	 * a null manager skips the token lookup in route.
	 */
	private PlatformRSocketRequester(
		RSocketRequester rSocketRequester, UUID agentId, @Nullable String agentKey, URI uri, @Nullable ReactiveOAuth2AuthorizedClientManager oAuth2AuthorizedClientManager) {
		this.rSocketRequester = rSocketRequester;
		this.agentId = agentId;
		this.agentKey = agentKey;
		this.uri = uri;
		this.oAuth2AuthorizedClientManager = oAuth2AuthorizedClientManager;
	}

	public RSocketRequester.RequestSpec route(String route, Object... routeVars) {
		return route(route, null, routeVars);
	}

	/**
	 * Extras are merged after the agent entries, so an extra keyed X-Agent-Id or X-Agent-Key
	 * replaces the built-in value, and a null map adds nothing; the merged map goes out as one
	 * JSON metadata entry.
	 */
	public RSocketRequester.RequestSpec route(String route, Map<String, String> extraMetadata, Object... routeVars) {
		Map<String, String> metadata = createMetadata();
		if (extraMetadata != null) {
			metadata.putAll(extraMetadata);
		}

		RSocketRequester.RequestSpec requestSpec = rSocketRequester.route(route, routeVars).metadata(metadata, MediaType.APPLICATION_JSON);

		// The token is fetched again on every call and blocks the calling thread; Reactor's
		// block() throws IllegalStateException on non-blocking threads, and getAccessToken rewraps
		// that exception.
		if (oAuth2AuthorizedClientManager != null) {
			requestSpec.metadata(new BearerTokenMetadata(getAccessToken()),
				MimeTypeUtils.parseMimeType(WellKnownMimeType.MESSAGE_RSOCKET_AUTHENTICATION.getString()));
		}

		return requestSpec;
	}

	private String getAccessToken() {
		OAuth2AuthorizedClient client;
		try {
			// Always requests registration id default for a fixed principal name; retry(3)
			// resubscribes up to three times after an error, so there are at most four attempts.
			OAuth2AuthorizeRequest authorizeRequest = OAuth2AuthorizeRequest.withClientRegistrationId("default").principal("agent-rsocket").build();
			client = oAuth2AuthorizedClientManager.authorize(authorizeRequest).retry(3).block();
		} catch (IllegalStateException e) {
			throw new IllegalStateException("Failed to obtain OAuth2 access token.", e);
		}

		// An empty result from authorize makes block return null, which becomes this exception
		// instead of a NullPointerException on the next line.
		if(client == null) {
			throw new IllegalStateException("No authorized client found");
		}

		return client.getAccessToken().getTokenValue();
	}

	private Map<String, String> createMetadata() {
		Map<String, String> map = new HashMap<>();
		if (agentKey != null) {
			map.put("X-Agent-Key", agentKey);
		}
		if (agentId != null) {
			map.put("X-Agent-Id", agentId.toString());
		}
		return map;
	}

	public void dispose() {
		rSocketRequester.rsocketClient().dispose();
	}

	public boolean isDisposed() {
		return rSocketRequester.rsocketClient().isDisposed();
	}

	public String getExecutionId() {
		return UriComponentsBuilder.fromUri(uri).build().getQueryParams().getFirst("executionId");
	}

	public static class Builder {
		private final RSocketRequester.Builder requesterBuilder;
		private final String agentKey;
		/**
		 * Read each time getTransport runs, so setConnectTimeout affects only later connect calls;
		 * it is converted to int milliseconds, so 10 s gives 10000.
		 */
		private Duration connectTimeout = Duration.ofSeconds(10);
		private final ProxyConfig proxyConfig;
		private final ReactiveOAuth2AuthorizedClientManager oAuth2AuthorizedClientManager;

		public Builder(RSocketStrategies strategies, String agentKey, RSocketConnectorConfigurer rSocketConnectorConfigurer) {
			this(strategies, agentKey, null, rSocketConnectorConfigurer, null);
		}

		public Builder(RSocketStrategies strategies, String agentKey, ProxyConfig proxyConfig, RSocketConnectorConfigurer rSocketConnectorConfigurer, ReactiveOAuth2AuthorizedClientManager oAuth2AuthorizedClientManager) {
			this.agentKey = agentKey;
			// Replacing a null proxyConfig with ProxyConfig.EMPTY lets applyProxyConfig call
			// isPresent without a null check.
			this.proxyConfig = proxyConfig != null ? proxyConfig : ProxyConfig.EMPTY;
			RSocketRequester.Builder builder = RSocketRequester.builder()
				.dataMimeType(MimeType.valueOf("application/vnd.altatro.agent-messaging.v3+json"))
				.rsocketStrategies(strategies);
			if (rSocketConnectorConfigurer != null) {
				builder = builder.rsocketConnector(rSocketConnectorConfigurer);
			}
			this.requesterBuilder = builder;
			this.oAuth2AuthorizedClientManager = oAuth2AuthorizedClientManager;
		}

		public PlatformRSocketRequester connect(URI uri, UUID agentId) {
			return new PlatformRSocketRequester(requesterBuilder.transport(getTransport(uri)), agentId, agentKey, uri, oAuth2AuthorizedClientManager);
		}

		private ClientTransport getTransport(URI uri) {
			// Any scheme other than ws or wss goes over raw TCP, using the URI's host and port
			// exactly as given.
			if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
				TcpClient tcpClient = TcpClient.create()
					.host(uri.getHost())
					.port(uri.getPort())
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) connectTimeout.toMillis())
					.wiretap("io.rsocket.transport.ClientTransport.wiretap", LogLevel.TRACE, AdvancedByteBufFormat.HEX_DUMP);

				tcpClient = applyProxyConfig(tcpClient);

				return TcpClientTransport.create(tcpClient);
			}

			boolean isSecure = uri.getScheme().equals("wss");

			HttpClient httpClient = HttpClient.create()
				.host(uri.getHost())
				.port(uri.getPort() == -1 ? (isSecure ? 443 : 80) : uri.getPort())
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) connectTimeout.toMillis())
				.wiretap("io.rsocket.transport.ClientTransport.wiretap", LogLevel.TRACE, AdvancedByteBufFormat.HEX_DUMP);

			if (isSecure) {
				httpClient = httpClient.secure();
			}

			httpClient = applyProxyConfig(httpClient);

			return WebsocketClientTransport.create(httpClient, uri.getPath());
		}

		private <T extends reactor.netty.transport.ClientTransport<T, CONF>, CONF extends ClientTransportConfig<CONF>> T applyProxyConfig(T transport) {
			if (proxyConfig.isPresent()) {
				return transport.proxy(p -> {
					// The protocol is upper-cased to match the ProxyProvider.Proxy constants, so
					// socks5 becomes SOCKS5; a name with no matching constant makes valueOf throw
					// IllegalArgumentException.
					ProxyProvider.Proxy type = ProxyProvider.Proxy.valueOf(proxyConfig.getProtocol().toUpperCase(Locale.ROOT));
					p.type(type)
						.host(proxyConfig.getHost())
						.port(proxyConfig.getPort())
						.username(proxyConfig.getUser())
						.password(u -> proxyConfig.getPassword());
				});
			}
			return transport;
		}

		public void setConnectTimeout(Duration connectTimeout) {
			this.connectTimeout = connectTimeout;
		}
	}

	public UUID getAgentId() {
		return agentId;
	}

	public URI getUri() {
		return uri;
	}
}
