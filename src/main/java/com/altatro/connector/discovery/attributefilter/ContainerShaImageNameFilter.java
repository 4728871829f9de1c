/*
 * Rejects container.image values that are bare sha256 digests or carry an @sha256: digest suffix,
 * such as repo@sha256:abc, while tagged names and all other keys pass.
 */
package com.altatro.connector.discovery.attributefilter;

public class ContainerShaImageNameFilter implements AttributeFilter {

  @Override
  public boolean test(String key, String value) {
    if ("container.image".equals(key)) {
      return !value.startsWith("sha256:") && !value.contains("@sha256:");
    }
    return true;
  }
}
