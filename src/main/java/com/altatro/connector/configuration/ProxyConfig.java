/*
 * Holds proxy settings that do not change after construction. Blank strings become null, the
 * protocol defaults to http, and EMPTY is a ready instance that reports no proxy.
 */
package com.altatro.connector.configuration;

import org.apache.commons.lang3.StringUtils;

public class ProxyConfig {
  /**
   * With all inputs null, EMPTY has a null host and port, so isPresent is false, and its protocol
   * is http.
   */
  public static final ProxyConfig EMPTY = new ProxyConfig(null, null, null, null, null);

  private final String host;
  private final Integer port;
  private final String protocol;
  private final String user;
  private final String password;

  ProxyConfig(String host, Integer port, String protocol, String user, String password) {
    this.host = StringUtils.trimToNull(host);
    this.port = port;
    // A null or blank protocol becomes http, e.g. "   " gives http.
    this.protocol = StringUtils.trimToNull(protocol) != null ? protocol : "http";
    this.user = StringUtils.trimToNull(user);
    this.password = StringUtils.trimToNull(password);
  }

  /**
   * A proxy counts as configured only with both host and port; a host with no port gives false.
   */
  public boolean isPresent() {
    return host != null && port != null;
  }

  /**
   * Credentials require both user and password to be non-blank after the constructor's trimming.
   */
  public boolean hasCredentials() {
    return user != null && password != null;
  }

  public String getHost() {
    return host;
  }

  public Integer getPort() {
    return port;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }
}
