/*
 * Mutable bean for one action sent to the platform, built either empty with setters or through the
 * all-arguments constructor, whose parameters follow the field order below.
 */
package com.altatro.shared.connector.api.actions;

import com.altatro.shared.connector.api.actions.widgets.Widget;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An action description as submitted to the platform.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Action {
  private String id;
  private String name;
  private String icon;
  private String technology;
  private String category;
  private ActionKind kind;
  private String description;
  private Hint hint;
  private String version;
  private TargetSelection targetSelection;
  private List<Parameter> parameters;
  /**
   * A primitive, so it is false unless set.
   */
  private boolean supportsMetricQueries;
  private List<Parameter> metricQueryParameters;
  /**
   * Widget equality compares the whole property map, so two widgets with identical JSON collapse
   * into one element here.
   */
  private Set<Widget> widgets;
}
