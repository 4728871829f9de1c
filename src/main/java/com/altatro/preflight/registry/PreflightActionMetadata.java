package com.altatro.preflight.registry;

import java.util.List;

import lombok.Data;

/**
 * What the agent knows about one pre-flight; compared by value, so equal metadata from several
 * extensions counts once.
 */
@Data
public class PreflightActionMetadata {
  private String id;
  private String name;
  private String icon;
  private String description;
  private String version;
  /**
   * Part of equality, so the same pre-flight with different includes counts as different metadata.
   */
  private List<String> targetAttributeIncludes;
}
