package com.altatro.shared.connector.api.advicedefinition;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A validation step of an advice. The experiment parts are passed from the extension to the
 * platform unread.
 */
@Data
@NoArgsConstructor
public class Validation {
  private String id;
  private String name;
  private ValidationType type;
  private String shortDescription;
  private String description;
  /**
   * Raw JSON nodes, so any experiment shape passes through; equality compares them structurally.
   */
  private JsonNode experiment;
  private JsonNode experimentTemplate;
  private String forEachAttribute;
}
