package com.altatro.shared.connector.api.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The platform's answer for one submitted extension configuration (action, advice, target type,
 * ...).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExtensionConfigurationUpsertResult {
  private String id;
  private String newVersion;
  private String previousVersion;
  /**
   * Primitive flags, so missing JSON properties read as false.
   */
  private boolean upsertExecuted;
  private boolean fieldChangeDetected;
  private boolean versionBumpDetected;
}
