/*
 * Builds the set of network destinations an action must not reach: the agent's own non-loopback
 * addresses, the platform host across ports 1 to 65534, and each extension endpoint with its
 * ports. Agent and platform entries are memoized together for five minutes. Per-endpoint entries
 * are held in a Caffeine cache keyed by HttpEndpointRef for two minutes. getRestrictedEndpoints
 * merges both into a fresh sorted set, so entries equal under RestrictedEndpoint's ordering appear
 * once. A config flag turns the whole result into an empty set.
 */
package com.altatro.actions.kit;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Suppliers;
import com.altatro.actions.kit.apimodel.RestrictedEndpoint;
import com.altatro.actions.utils.IpResolver;
import com.altatro.common.AgentUtils;
import com.altatro.extensions.common.model.HttpEndpointRef;

import jakarta.annotation.Nullable;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpActionKitRestrictedEndpoints {
  private static final Logger log = LoggerFactory.getLogger(HttpActionKitRestrictedEndpoints.class);

  /**
   * A positive agentPort narrows the agent's own entries to that single port, while zero or a
   * negative value restricts ports 1 through 65534.
   */
  public HttpActionKitRestrictedEndpoints(int agentPort) {
    this.agentPort = agentPort;
  }

  private final int agentPort;
  private final Supplier<Set<RestrictedEndpoint>> staticRestrictions =
      Suppliers.memoizeWithExpiration(
          () -> {
            TreeSet<RestrictedEndpoint> restrictedEndpoints =
                new TreeSet<>(getOwnRestrictedEndpoints());
            restrictedEndpoints.addAll(getPlatformRestrictedEndpoints());
            return restrictedEndpoints;
          },
          5,
          TimeUnit.MINUTES);

  private final LoadingCache<HttpEndpointRef, List<RestrictedEndpoint>> restrictionForEndpoints =
      Caffeine.newBuilder()
          .maximumSize(2000)
          .expireAfterWrite(2, TimeUnit.MINUTES)
          .build(this::computeRestrictedEndpoints);

  /**
   * Reads the disable flag on every call, so changing it takes effect without waiting for either
   * cache to expire. A null indexRefs yields only the agent and platform entries.
   */
  public Set<RestrictedEndpoint> getRestrictedEndpoints(Set<HttpEndpointRef> indexRefs) {
    String disable =
        AgentUtils.getConfigParam("ALTATRO_AGENT_DISABLE_RESTRICTED_ENDPOINTS", "false");
    if (disable.equalsIgnoreCase("true")) {
      return Set.of();
    }

    // Copies the memoized set so that adding extension entries never changes the cached one.
    TreeSet<RestrictedEndpoint> restrictedEndpoints = new TreeSet<>(staticRestrictions.get());
    if (indexRefs != null) {
      for (HttpEndpointRef indexRef : indexRefs) {
        restrictedEndpoints.addAll(restrictionForEndpoints.get(indexRef));
      }
    }

    return restrictedEndpoints;
  }

  /**
   * Unix-socket endpoints have no network address, so they add nothing. Otherwise each resolved or
   * listed IP yields one entry at the URL's port, followed by one entry per additional port. For
   * example, two IPs and additional port 8080 on an https URL with no port give four entries: both
   * IPs at 443 and both at 8080.
   */
  private List<RestrictedEndpoint> computeRestrictedEndpoints(HttpEndpointRef indexRef) {
    if (indexRef.getUnixSocket() != null) {
      return List.of();
    }

    Set<RestrictedEndpoint> endpointsForUrl =
        urlToRestrictedEndpoints("Extension", indexRef.getUrl(), indexRef.getIps());
    ArrayList<RestrictedEndpoint> allEndpoints =
        new ArrayList<>(endpointsForUrl.size() * indexRef.getAdditionalPorts().size());
    for (RestrictedEndpoint endpoint : endpointsForUrl) {
      allEndpoints.add(endpoint);
      for (Integer additionalPort : indexRef.getAdditionalPorts().keySet()) {
        allEndpoints.add(
            new RestrictedEndpoint(
                "Extension",
                endpoint.url(),
                endpoint.cidr(),
                additionalPort,
                additionalPort));
      }
    }
    return allEndpoints;
  }

  private Set<RestrictedEndpoint> getPlatformRestrictedEndpoints() {
    // A missing or unparsable platform URL gives no platform entries rather than an error.
    URI uri = toUri(AgentUtils.getPlatformUrl());
    if (uri == null) {
      return Set.of();
    }

    List<String> resolvedIps = IpResolver.resolveIps(uri.getHost(), true);

    return toRestrictedEndpoints("Platform", uri, 1, 65534, resolvedIps);
  }

  /**
   * If interfaces cannot be listed, the failure is logged and whatever was gathered is returned.
   */
  protected Set<RestrictedEndpoint> getOwnRestrictedEndpoints() {
    TreeSet<RestrictedEndpoint> restrictedEndpoints = new TreeSet<>();
    try {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();
        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
        while (inetAddresses.hasMoreElements()) {
          InetAddress inetAddress = inetAddresses.nextElement();
          if (inetAddress.getHostAddress() != null
              && !inetAddress.isLoopbackAddress()
              && (inetAddress instanceof Inet4Address || inetAddress instanceof Inet6Address)) {
            String cidr = CidrUtil.getCidr(inetAddress);
            restrictedEndpoints.add(
                new RestrictedEndpoint(
                    "Agent",
                    null,
                    cidr,
                    agentPort > 0 ? agentPort : 1,
                    agentPort > 0 ? agentPort : 65534));
          }
        }
      }
    } catch (SocketException e) {
      log.warn("Failed to get own IPs", e);
    }

    return restrictedEndpoints;
  }

  private Set<RestrictedEndpoint> urlToRestrictedEndpoints(
      String name, URI uri, Set<String> additionalIps) {
    List<String> resolvedIps = IpResolver.resolveIps(uri.getHost(), true);
    // Merging into a TreeSet removes IPs that appear both in the lookup results and in the
    // endpoint's own list.
    TreeSet<String> ipSet = new TreeSet<>(resolvedIps);
    ipSet.addAll(additionalIps);
    int port = getPort(uri);
    return toRestrictedEndpoints(name, uri, port, port, ipSet);
  }

  private Set<RestrictedEndpoint> toRestrictedEndpoints(
      String name, URI uri, int minPort, int maxPort, Collection<String> ips) {
    TreeSet<RestrictedEndpoint> result = new TreeSet<>();
    for (String ip : ips) {
      // Addresses that CidrUtil cannot turn into a CIDR are skipped.
      String cidr = CidrUtil.getCidr(ip);
      if (cidr != null) {
        result.add(new RestrictedEndpoint(name, uri.toString(), cidr, minPort, maxPort));
      }
    }
    return result;
  }

  /**
   * Without an explicit port, http maps to 80 and https to 443; any other scheme keeps -1.
   */
  protected int getPort(URI url) {
    int port = url.getPort();
    if (port == -1) {
      if (url.getScheme().equals("http")) {
        return 80;
      } else if (url.getScheme().equals("https")) {
        return 443;
      }
    }

    return port;
  }

  @Nullable
  protected URI toUri(String s) {
    if (s == null) {
      return null;
    }
    try {
      return new URI(s);
    } catch (IllegalArgumentException | URISyntaxException e) {
      return null;
    }
  }
}
