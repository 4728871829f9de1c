/*
 * Mutable bean for one advice definition; value equality lets the submit request's Set drop
 * duplicates, and status groups the per-state texts.
 */
package com.altatro.shared.connector.api.advicedefinition;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An advice definition as submitted to the platform.
 */
@Data
@NoArgsConstructor
public class AdviceDefinition {
  private String id;
  private String version;
  private String assessmentQueryApplicable;
  private Status status;
  private String label;
  private String icon;
  private Set<String> tags;
}
