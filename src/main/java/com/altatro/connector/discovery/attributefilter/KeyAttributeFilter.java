/*
 * Filters attributes by key with dot-separated Ant-style patterns. A key passes unless it matches
 * an exclude pattern, and a match on an include pattern overrides the exclusion.
 */
package com.altatro.connector.discovery.attributefilter;

import java.util.List;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class KeyAttributeFilter implements AttributeFilter {
  /**
   * Because the separator is a dot, * matches a single segment and ** matches several. For
   * example, k8s.* matches k8s.pod but not k8s.pod.name.
   */
  private final PathMatcher matcher = new AntPathMatcher(".");
  private final List<String> excludes;
  private final List<String> includes;

  public KeyAttributeFilter(List<String> excludes, List<String> includes) {
    this.excludes = excludes;
    this.includes = includes;
  }

  @Override
  public boolean test(String key, String value) {
    // Includes are only checked for keys that are excluded, so with an empty exclude list every
    // key passes.
    return !isExcluded(key) || isIncluded(key);
  }

  private boolean isExcluded(String key) {
    return excludes.stream().anyMatch(exclude -> matcher.match(exclude, key));
  }

  private boolean isIncluded(String key) {
    return includes.stream().anyMatch(include -> matcher.match(include, key));
  }
}
