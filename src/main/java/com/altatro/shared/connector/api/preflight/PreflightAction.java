package com.altatro.shared.connector.api.preflight;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A preflight action description as submitted to the platform.
 */
@Data
@NoArgsConstructor
public class PreflightAction {
  private String id;
  private String name;
  private String version;
  private String description;
  private List<String> targetAttributeIncludes;
  private String icon;
}
