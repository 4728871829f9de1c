/*
 * Resolves a hostname or URL to IP address strings through OkHttp's system DNS and caches the
 * result in a static concurrent map keyed by input and IPv6 flag. Each call goes through
 * ConcurrentHashMap.compute, so the lookup for a key runs while that key's entry is held. Entries
 * resolved more than 300 seconds earlier are resolved again. A failed or empty lookup leaves no
 * entry and returns a new empty list, so it is retried on the next call.
 */
package com.altatro.actions.utils;

import com.altatro.common.Uptime;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Dns;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class IpResolver {
  private IpResolver() {
  }

  private record CacheValue(List<String> ips, Uptime lastUsed){}

  /**
   * Entries are replaced or removed only when their key is accessed again.
   */
  private static final Map<String, CacheValue> cache = new ConcurrentHashMap<>();

  /**
   * Resolve all IP address from given hostname or URL.
   *
   * @param hostnameOrUrl hostname or URL
   * @param includeIpv6 whether IPv6 addresses should be included
   * @return List of all resolved IP addresses
   */
  public static List<String> resolveIps(String hostnameOrUrl, boolean includeIpv6) {
    if (StringUtils.isEmpty(hostnameOrUrl)) {
      return Collections.emptyList();
    }

    String cacheKey = getCacheKey(hostnameOrUrl, includeIpv6);
    CacheValue cacheResult = cache.compute(cacheKey, (key, cachedValue) -> {
      Uptime now = Uptime.now();
      // lastUsed is set only when resolving, never on a cache hit, so an entry is refreshed 300
      // seconds after its lookup however often it is read.
      if (cachedValue == null || cachedValue.lastUsed.isBefore(now.minus(Duration.ofSeconds(300)))) {
        String hostname = getHostname(hostnameOrUrl);
        List<String> result = resolveWithOkHttp(hostname, includeIpv6);
        if (result.isEmpty()) {
          log.warn("Could not resolve IPs for host {}", hostname);
          // Returning null from compute removes the mapping, so a host that fails is not cached.
          return null;
        }

        log.debug("Resolved {} to {}", hostname, result);
        return new CacheValue(result, now);
      }
      return cachedValue;
    });

    if (cacheResult == null) return new ArrayList<>();
    return cacheResult.ips;
  }

  private static String getCacheKey(String hostname, boolean withV6) {
    // Appends "true" or "false" to the raw input, so "example.com" with IPv6 gives
    // "example.comtrue"; a URL and its bare host get separate entries.
    return hostname + withV6;
  }

  private static List<String> resolveWithOkHttp(String hostname, boolean withV6) {
    log.trace("Resolving {} using okhttp", hostname);
    try {
      if (withV6) {
        return Dns.SYSTEM.lookup(hostname).stream()
            .filter(i -> (i instanceof Inet4Address) || (i instanceof Inet6Address))
            .map(InetAddress::getHostAddress)
            .collect(Collectors.toList());
      } else {
        return Dns.SYSTEM.lookup(hostname).stream()
            .filter(i -> i instanceof Inet4Address)
            .map(InetAddress::getHostAddress)
            .collect(Collectors.toList());
      }
    } catch (UnknownHostException e) {
      // An unknown host becomes an empty list, which resolveIps treats as a failed lookup.
      return Collections.emptyList();
    }
  }

  private static String getHostname(String hostnameOrUrl) {
    if (hostnameOrUrl.contains("://")) {
      try {
        return new URI(hostnameOrUrl).getHost();
      } catch (URISyntaxException ignored) {
      }
    }
    return hostnameOrUrl;
  }
}
