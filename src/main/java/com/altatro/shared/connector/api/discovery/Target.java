package com.altatro.shared.connector.api.discovery;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The target an action runs against, as sent by the platform.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Target {
  private String type;
  private String name;
  private Set<Attribute> attributes;

  /**
   * Record equality lets the set hold one key several times with different values.
   */
  public record Attribute(String key, String value) {}
}
