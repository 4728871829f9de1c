/*
 * Holds the connector's runtime settings: Spring fills the @Value fields after the constructor has
 * set agentKeyRequired, and Lombok's @Data supplies accessors for all fields except getAgentKey,
 * which is written out here. getAgentKey enforces the key only when the constructor flag asks for
 * it, and getProxyConfig gathers the five proxy fields into one object.
 */
package com.altatro.connector.configuration;

import java.time.Duration;
import java.util.List;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;

/**
 * Holds connector settings read from ALTATRO_AGENT_* properties; the defaults after each colon
 * apply when a property is absent.
 */
@Data
public class ConnectorConfig {
  /**
   * Set only through the constructor; it decides whether a missing agent key is an error or an
   * allowed null.
   */
  private boolean agentKeyRequired;

  /**
   * There is no default here, so Spring cannot resolve the placeholder and startup fails when the
   * property is missing.
   */
  @Value("${ALTATRO_AGENT_REGISTER_URL}")
  private String registerUrl;

  @Value("${ALTATRO_AGENT_HTTP_MAX_BUFFER_SIZE:8192}")
  private int httpMaxBufferSize;

  /**
   * Falls back to the older ALTATRO_AGENT_API_KEY variable and resolves to null when neither is
   * set, which getAgentKey relies on.
   */
  @Value("${ALTATRO_AGENT_KEY:${ALTATRO_AGENT_API_KEY:#{null}}}")
  private String agentKey;

  @Value("${ALTATRO_AGENT_REGISTER_ENABLED:true}")
  private boolean registerEnabled;

  /**
   * Duration fields accept Spring's short form, for example 20s or 3m.
   */
  @Value("${ALTATRO_AGENT_REGISTER_TIMEOUT:20s}")
  private Duration registerTimeout;

  @Value("${ALTATRO_AGENT_REGISTER_INTERVAL:10s}")
  private Duration registerInterval;

  @Value("${ALTATRO_AGENT_REGISTER_INTERVAL_PENDING_COMMANDS:2s}")
  private Duration registerIntervalPendingCommands;

  @Value("${ALTATRO_AGENT_REGISTER_MAX_BACKOFF:3m}")
  private Duration registerMaxBackoff;

  @Value("${ALTATRO_AGENT_REGISTER_MAX_ERRORS_BEFORE_RESET:3}")
  private int registerMaxErrorsBeforeReset;

  @Value("${ALTATRO_AGENT_EXPERIMENT_TIMEOUT:10s}")
  private Duration experimentTimeout;

  @Value("${ALTATRO_AGENT_EXPERIMENT_KEEP_ALIVE_INTERVAL:2s}")
  private Duration experimentKeepAliveInterval;

  @Value("${ALTATRO_AGENT_EXPERIMENT_KEEP_ALIVE_TIMEOUT:10s}")
  private Duration experimentKeepAliveTimeout;

  @Value("${ALTATRO_AGENT_DISCOVERY_INTERVAL:30s}")
  private Duration discoveryInterval;

  @Value("${ALTATRO_AGENT_DISCOVERY_CONCURRENCY:30}")
  private int discoveryConcurrency;

  @Value("${ALTATRO_AGENT_PROXY_HOST:#{null}}")
  private String proxyHost;

  /**
   * Boxed so that an unset port can stay null instead of becoming 0.
   */
  @Value("${ALTATRO_AGENT_PROXY_PORT:#{null}}")
  private Integer proxyPort;

  @Value("${ALTATRO_AGENT_PROXY_PROTOCOL:http}")
  private String proxyProtocol;

  @Value("${ALTATRO_AGENT_PROXY_USER:#{null}}")
  private String proxyUser;

  @Value("${ALTATRO_AGENT_PROXY_PASSWORD:#{null}}")
  private String proxyPassword;

  @Value("${ALTATRO_AGENT_ATTRIBUTE_FILTER_SKIP_DEFAULTS:false}")
  private boolean attributeFilterSkipDefaults;

  /**
   * A comma-separated value becomes a list, for example "a,b" gives [a, b]; an unset property
   * gives null rather than an empty list.
   */
  @Value("${ALTATRO_AGENT_ATTRIBUTE_FILTER_EXCLUDES:#{null}}")
  private List<String> attributeFilterExcludes;

  @Value("${ALTATRO_AGENT_ATTRIBUTE_FILTER_INCLUDES:#{null}}")
  private List<String> attributeFilterIncludes;

  @Value("${ALTATRO_AGENT_GZIP_ENABLED:true}")
  private boolean gzipEnabled;

  public ConnectorConfig(boolean agentKeyRequired) {
    this.agentKeyRequired = agentKeyRequired;
  }

  /**
   * With no key set, a config built with true throws here, while one built with false returns
   * null.
   */
  public String getAgentKey() {
    if (agentKey == null && agentKeyRequired) {
      throw new IllegalStateException("Agent Key not set!");
    }
    return agentKey;
  }

  /**
   * Builds a new ProxyConfig on every call; with no proxy settings, host, port, user and password
   * are null and the protocol is http.
   */
  public ProxyConfig getProxyConfig() {
    return new ProxyConfig(proxyHost, proxyPort, proxyProtocol, proxyUser, proxyPassword);
  }
}
