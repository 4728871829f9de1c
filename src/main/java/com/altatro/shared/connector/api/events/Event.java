package com.altatro.shared.connector.api.events;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * {@code json} is the event body as a JSON string, forwarded unchanged to the listeners.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Event {
  private Instant eventTime;
  private String eventName;
  /**
   * Kept as text, not parsed, so nothing here checks that it is valid JSON.
   */
  private String json;
}
