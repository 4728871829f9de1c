/*
 * Mutable bean for one enrichment rule: a source and a destination, each a target type with a
 * key-value selector, plus attribute names each paired with a matcher.
 */
package com.altatro.shared.connector.api.discovery.targetenrichmentrules;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A target enrichment rule as submitted to the platform; same structure as the registry's rule.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TargetEnrichmentRule {
  private String id;
  private String version;
  private SourceOrDestination src;
  private SourceOrDestination dest;
  /**
   * Attribute has value equality, so the same name with the same matcher is held only once.
   */
  private Set<Attribute> attributes;

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class SourceOrDestination {
    private String type;
    private Map<String, String> selector;
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Attribute {
    private String name;
    private Matcher matcher;
  }

  /**
   * Constants are written by name, so renaming one changes the JSON sent.
   */
  public enum Matcher {
    EQUALS,
    CONTAINS,
    STARTS_WITH,
    REGEX
  }
}
