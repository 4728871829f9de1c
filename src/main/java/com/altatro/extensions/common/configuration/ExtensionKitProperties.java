/*
 * Binds settings under the "altatro.agent.extensions" prefix into a mutable tree of
 * Lombok-generated beans: client and server TLS material, hostname verification, label-based
 * autoregistration selectors, HTTP timeouts, per-destination connection limits and a set of
 * endpoint registrations. Defaults set in field initializers stay in place when a property is
 * absent.
 */
package com.altatro.extensions.common.configuration;

import com.altatro.connector.configuration.SslContextInitializer;
import com.altatro.extensions.common.model.PropertyBasedHttpEndpointRef;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("altatro.agent.extensions")
@Data
public class ExtensionKitProperties {

  private Certificate clientCert;
  private Path serverCert;
  private SslContextInitializer.HostnameVerification hostnameVerification =
      SslContextInitializer.HostnameVerification.UNSAFE_IP_ADDRESSES;

  /**
   * Deprecated, but it has the same type and its own default instance as autoregistration, so both
   * prefixes still bind.
   */
  @Deprecated private AutoregistrationProperties autodiscovery = new AutoregistrationProperties();
  private AutoregistrationProperties autoregistration = new AutoregistrationProperties();
  private Timeout timeout = new Timeout();
  private Client client = new Client();
  private final Set<PropertyBasedHttpEndpointRef> registrations = new HashSet<>();

  @Data
  public static class Certificate {
    private Path keyFile;
    private Path chainFile;
    private String password;
  }

  @Data
  public static class AutoregistrationProperties {
    /**
     * Neither label list has an initializer, so both stay null unless configured.
     */
    private List<Label> matchLabels;
    private List<Label> matchLabelsExclude;
    private String namespace;
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class Label {
    private String key;
    private String value;
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class Timeout {
    /**
     * Spring Boot converts property strings such as "10s" or "500ms" into these Duration values.
     */
    private Duration connect = Duration.ofSeconds(10);
    private Duration read = Duration.ofSeconds(30);
    private Duration call = Duration.ofSeconds(30);
    private float factorRequestTimeoutHeader = 0.95f;
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class Client {
    private int maxConnectionsPerDestination = 256;
    private int maxRequestsQueuedPerDestination = 4096;
  }
}
