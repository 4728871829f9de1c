/*
 * Binds the altatro.agent.auth settings that choose the authentication provider, the agent key by
 * default or OAuth2, and holds the OAuth2 client details, including an optional client certificate
 * with key, chain and password, and a server certificate path.
 */
package com.altatro.connector.configuration;

import java.nio.file.Path;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Configuration properties for the agent authentication. */
@Data
@ConfigurationProperties("altatro.agent.auth")
public class AgentAuthProperties {

  private AuthenticationProvider provider = AuthenticationProvider.AGENT_KEY;

  /**
   * Created up front so nested oauth2 properties bind into an existing object and getOauth2 is not
   * null by default.
   */
  private OAuth2 oauth2 = new OAuth2();

  public enum AuthenticationProvider {
    AGENT_KEY,
    OAUTH2;
  }

  @Data
  public static class OAuth2 {
    private String clientId;
    private String clientSecret;
    private String authorizationGrantType = "client_credentials";
    private String clientAuthenticationMethod;
    private String audience;
    private String issuerUri;
    private String tokenUri;
    private Certificate clientCert;
    private Path serverCert;
    private String username;
    private String password;
  }

  @Data
  public static class Certificate {
    private Path keyFile;
    private Path chainFile;
    private String password;
  }
}
