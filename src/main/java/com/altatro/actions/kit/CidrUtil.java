/*
 * Turns an IP address string into its single-address CIDR notation. Up to 2000 results are kept in
 * a Caffeine loading cache keyed by the exact input string, including any zone suffix.
 */
package com.altatro.actions.kit;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import inet.ipaddr.AddressStringException;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import jakarta.annotation.Nullable;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CidrUtil {
  private static final Logger log = LoggerFactory.getLogger(CidrUtil.class);

  private static final LoadingCache<String, String> cache = Caffeine.newBuilder()
    .maximumSize(2000)
    .build(CidrUtil::computeCidr);

  /**
   * Dereferences inetAddress, so a null argument is not accepted here; the textual host address
   * becomes the cache key.
   */
  public static @Nullable String getCidr(final InetAddress inetAddress) {
    return getCidr(inetAddress.getHostAddress());
  }

  public static @Nullable String getCidr(@Nullable final String ip) {
    if (ip == null) {
      return null;
    }
    // Caffeine does not store a null loader result, so an unparsable address is parsed and logged
    // again on every call.
    return cache.get(ip);
  }

  private static String computeCidr(final String ip) {
    try {
      // remove interface. IPv6 addresses can carry an interface (zone index) after a '%'.
      final IPAddressString addressString = new IPAddressString(ip.split("%")[0]);
      final IPAddress addr = addressString.toAddress();
      return addr.assignPrefixForSingleBlock().toString();
    } catch (AddressStringException e) {
      log.warn("Failed to get CIDR of IP {}", ip, e);
    }
    return null;
  }
}
