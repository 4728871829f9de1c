// Part of the platform stand-in (see PlatformStub): a plain OAuth2 token endpoint, not a real sign-in.
package com.altatro.stubs.platform;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.rsocket.metadata.AuthMetadataCodec;
import io.rsocket.metadata.WellKnownAuthType;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

/**
 * The platform stand-in's OAuth2 side, not a real authorization server: the OIDC discovery
 * document (issuer = the stand-in's base URL) and a token endpoint for the client credentials
 * grant that hands one configured client an opaque random token. The client is set by system
 * property or env {@code PLATFORM_STUB_OAUTH2_CLIENT_ID} and {@code
 * PLATFORM_STUB_OAUTH2_CLIENT_SECRET} (default {@code stub-agent} / {@code stub-agent-secret}).
 */
public final class TokenEndpoint {
  static final String DISCOVERY_PATH = "/.well-known/openid-configuration";
  static final String TOKEN_PATH = "/oauth2/token";
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();

  private TokenEndpoint() {}

  /** Whether the token was handed out by a stand-in in this JVM. */
  public static boolean issued(String token) {
    return ISSUED.contains(token);
  }

  static boolean serves(HttpServerRequest request) {
    String path = new QueryStringDecoder(request.uri()).path();
    return path.equals(DISCOVERY_PATH) || path.equals(TOKEN_PATH);
  }

  static Mono<Void> handle(HttpServerRequest request, HttpServerResponse response, String issuer) {
    if (new QueryStringDecoder(request.uri()).path().equals(DISCOVERY_PATH)) {
      return send(response, 200, discovery(issuer));
    }
    return request
        .receive()
        .aggregate()
        .asString(StandardCharsets.UTF_8)
        .defaultIfEmpty("")
        .flatMap(
            body ->
                send(
                    response,
                    request.method().name().equals("POST") ? 200 : 405,
                    request.method().name().equals("POST")
                        ? token(form(body), request.requestHeaders().get(HttpHeaderNames.AUTHORIZATION))
                        : "{\"error\":\"invalid_request\"}"))
        .onErrorResume(TokenError.class, e -> send(response, e.status, e.json));
  }

  /** The metadata map with an {@code Authorization} entry for a bearer authentication entry. */
  static Map<String, Object> withAuthorization(Map<String, Object> metadata, ByteBuf entry) {
    ByteBuf content = entry.slice();
    if (!AuthMetadataCodec.isWellKnownAuthType(content)
        || AuthMetadataCodec.readWellKnownAuthType(content) != WellKnownAuthType.BEARER) {
      return metadata;
    }
    Map<String, Object> copy = new LinkedHashMap<>(metadata);
    copy.put(
        "Authorization", "Bearer " + new String(AuthMetadataCodec.readBearerTokenAsCharArray(content)));
    return copy;
  }

  private static String discovery(String issuer) {
    // The discovery document leaves out the authorization_endpoint, jwks_uri and ID token signing
    // algorithm fields, which OpenID Connect Discovery marks as required in a provider's metadata.
    return """
        {"issuer":"%1$s","token_endpoint":"%1$s%2$s",\
        "token_endpoint_auth_methods_supported":["client_secret_basic","client_secret_post"],\
        "grant_types_supported":["client_credentials"],"response_types_supported":["token"],\
        "subject_types_supported":["public"]}"""
        .formatted(issuer, TOKEN_PATH);
  }

  private static String token(Map<String, String> form, String authorization) {
    String clientId = form.get("client_id");
    String secret = form.get("client_secret");
    if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      String[] basic =
          new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8)
              .split(":", 2);
      clientId = URLDecoder.decode(basic[0], StandardCharsets.UTF_8);
      secret = basic.length > 1 ? URLDecoder.decode(basic[1], StandardCharsets.UTF_8) : null;
    }
    if (!config("PLATFORM_STUB_OAUTH2_CLIENT_ID", "stub-agent").equals(clientId)
        || !config("PLATFORM_STUB_OAUTH2_CLIENT_SECRET", "stub-agent-secret").equals(secret)) {
      // This 401 goes out without the WWW-Authenticate header that RFC 6749 requires when client
      // authentication was attempted through the Authorization header.
      throw new TokenError(401, "invalid_client");
    }
    if (!"client_credentials".equals(form.get("grant_type"))) {
      throw new TokenError(400, "unsupported_grant_type");
    }
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    ISSUED.add(token);
    // The response advertises a fixed expires_in of 3600 seconds, yet the token stays in ISSUED
    // and issued() keeps returning true for as long as the JVM runs, unlike a standard OAuth2
    // server, which stops honoring a token once that lifetime has passed.
    return "{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":3600}".formatted(token);
  }

  private static Map<String, String> form(String body) {
    Map<String, String> form = new LinkedHashMap<>();
    new QueryStringDecoder(body, false)
        .parameters()
        .forEach((name, values) -> form.put(name, values.getFirst()));
    return form;
  }

  private static String config(String name, String fallback) {
    return Objects.requireNonNullElse(
        System.getProperty(name), Objects.requireNonNullElse(System.getenv(name), fallback));
  }

  private static Mono<Void> send(HttpServerResponse response, int status, String json) {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    return response
        .status(status)
        .header(HttpHeaderNames.CONTENT_TYPE, "application/json")
        .header(HttpHeaderNames.CACHE_CONTROL, "no-store")
        .header(HttpHeaderNames.CONTENT_LENGTH, String.valueOf(bytes.length))
        .sendByteArray(Mono.just(bytes))
        .then();
  }

  private static final class TokenError extends RuntimeException {
    private final int status;
    private final String json;

    TokenError(int status, String error) {
      super(error, null, false, false);
      this.status = status;
      this.json = "{\"error\":\"%s\"}".formatted(error);
    }
  }
}
