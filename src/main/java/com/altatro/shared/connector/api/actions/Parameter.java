package com.altatro.shared.connector.api.actions;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An action parameter as described by an extension and sent on to the platform. Hint, options and
 * duration units are passed through unread.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Parameter {
  private String name;
  private String label;
  private String type;
  private List<String> acceptedFileTypes;
  private String description;
  private boolean required;
  private String defaultValue;
  private boolean advanced;
  private Hint hint;
  /**
   * Boxed, so null means not set, unlike the primitive flags, which default to false.
   */
  private Integer order;
  private Integer minValue;
  private Integer maxValue;
  private boolean deprecated;
  private String deprecationMessage;
  private Boolean optionsOnly;
  /**
   * Untyped elements, so options of any JSON shape pass through.
   */
  private List<Object> options;
  private List<String> durationUnits;
}
