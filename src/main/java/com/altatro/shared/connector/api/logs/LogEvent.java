package com.altatro.shared.connector.api.logs;

import java.time.Instant;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * {@code order} is a global ordering number, since log batches can arrive out of order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogEvent {
  private Instant timestamp;
  private String level;
  private String message;
  private Map<String, String> fields;
  /**
   * Merge received batches by this number, not by the arrival order of the batches.
   */
  private int order;
}
