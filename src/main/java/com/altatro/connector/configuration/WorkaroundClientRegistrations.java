/*
 * Builds a ClientRegistration.Builder for an OIDC issuer. It derives the discovery URL from the
 * issuer URI, fetches the provider metadata through the supplied WebClient and blocks until it
 * arrives, then checks that the returned issuer matches exactly. Endpoints and the client
 * authentication method are filled in from that metadata; client id and secret are not set here.
 */
package com.altatro.connector.configuration;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.oidc.IdTokenClaimNames;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * OIDC discovery like Spring's ClientRegistrations.fromOidcIssuerLocation, but the provider
 * configuration is fetched through the given WebClient, so proxy and TLS settings apply.
 */
final class WorkaroundClientRegistrations {
  private static final String OIDC_METADATA_PATH = "/.well-known/openid-configuration";

  private WorkaroundClientRegistrations() {}

  static ClientRegistration.Builder fromOidcIssuerLocation(String issuerUri, WebClient webClient) {
    Assert.hasText(issuerUri, "issuerUri cannot be empty");
    URI issuer = URI.create(issuerUri);
    // Trailing slashes are stripped before the well-known path is appended, so an issuer path
    // /realms/a/ becomes /realms/a/.well-known/openid-configuration without a double slash.
    String path = issuer.getPath() == null ? "" : issuer.getPath().replaceAll("/+$", "");
    URI metadataUri =
        UriComponentsBuilder.fromUri(issuer).replacePath(path + OIDC_METADATA_PATH).build().toUri();

    Map<String, Object> metadata;
    try {
      metadata =
          webClient
              .get()
              .uri(metadataUri)
              .accept(MediaType.APPLICATION_JSON)
              .retrieve()
              .bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {})
              .block();
    } catch (RuntimeException e) {
      // Any transport, HTTP status or decoding failure from the blocking fetch is rethrown as
      // IllegalArgumentException, with the original exception as its cause.
      throw new IllegalArgumentException(
          "Unable to resolve the OpenID Configuration with the provided Issuer of \"%s\""
              .formatted(issuerUri),
          e);
    }
    Object metadataIssuer = metadata == null ? null : metadata.get("issuer");
    // The match is exact string equality with the configured text, so a trailing slash present in
    // only one of them fails. An empty body also fails here and reports null as the issuer.
    if (!issuerUri.equals(metadataIssuer)) {
      throw new IllegalStateException(
          ("The Issuer \"%s\" provided in the configuration metadata did not match the requested"
                  + " issuer \"%s\"")
              .formatted(metadataIssuer, issuerUri));
    }

    // The issuer's host becomes the registration id, so two issuers on the same host get the same
    // id.
    return ClientRegistration.withRegistrationId(issuer.getHost())
        .userNameAttributeName(IdTokenClaimNames.SUB)
        .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
        .clientAuthenticationMethod(
            clientAuthenticationMethod(metadata.get("token_endpoint_auth_methods_supported")))
        .redirectUri("{baseUrl}/{action}/oauth2/code/{registrationId}")
        .authorizationUri((String) metadata.get("authorization_endpoint"))
        .tokenUri((String) metadata.get("token_endpoint"))
        .jwkSetUri((String) metadata.get("jwks_uri"))
        .userInfoUri((String) metadata.get("userinfo_endpoint"))
        .providerConfigurationMetadata(metadata)
        .issuerUri(issuerUri)
        .clientName(issuerUri);
  }

  // Same preference as Spring: basic, then post, then none; no list means basic.
  private static ClientAuthenticationMethod clientAuthenticationMethod(Object supported) {
    // A missing or non-list value falls back to basic. A list that holds none of the three known
    // methods yields null.
    if (!(supported instanceof List<?> methods)
        || methods.contains(ClientAuthenticationMethod.CLIENT_SECRET_BASIC.getValue())) {
      return ClientAuthenticationMethod.CLIENT_SECRET_BASIC;
    }
    if (methods.contains(ClientAuthenticationMethod.CLIENT_SECRET_POST.getValue())) {
      return ClientAuthenticationMethod.CLIENT_SECRET_POST;
    }
    if (methods.contains(ClientAuthenticationMethod.NONE.getValue())) {
      return ClientAuthenticationMethod.NONE;
    }
    return null;
  }
}
