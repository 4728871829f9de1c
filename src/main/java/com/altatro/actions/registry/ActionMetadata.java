/*
 * Holds the descriptive data for one action, with Lombok @Data generating the accessors, equals,
 * hashCode and toString. Kind starts as ATTACK. The parameters list, the metric query parameters
 * list and the widgets set start empty, so callers can add to them without a null check. The query
 * methods below all read from these fields.
 */
package com.altatro.actions.registry;

import com.altatro.actions.Kind;
import com.altatro.actions.TimeControl;
import com.altatro.shared.connector.api.actions.Hint;
import com.altatro.shared.connector.api.actions.Parameter;
import com.altatro.shared.connector.api.actions.TargetSelection;
import com.altatro.shared.connector.api.actions.widgets.Widget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

import org.springframework.lang.Nullable;

@Data
public class ActionMetadata {
  private String id;

  private String name;

  private String icon;

  private String technology;

  private String category;

  private Kind kind = Kind.ATTACK;

  private String description;

  private String version;

  private TimeControl timeControl;

  private List<Parameter> parameters = new ArrayList<>();

  @Nullable private Hint hint;

  private boolean supportsMetricQueries;

  private List<Parameter> metricQueryParameters = new ArrayList<>();

  private TargetSelection targetSelection;

  private Set<Widget> widgets = new HashSet<>();

  /**
   * Unlike the other collections this has no initializer, so it stays null until a setter assigns
   * it.
   */
  private Set<ActionAdditionalFlag> additionalFlags;

  public ActionMetadata() {}

  public ActionMetadata(String id) {
    this.id = id;
  }

  public boolean isTargetRequired() {
    // A target is required only when a TargetSelection is set and it names a target type, so a
    // selection with a null type means no target is needed.
    return targetSelection != null && targetSelection.getTargetType() != null;
  }

  public boolean hasFileParameter() {
    return !getFileParameter().isEmpty();
  }

  public List<Parameter> getFileParameter() {
    // Matches on the exact, case-sensitive type string "file", so a parameter typed "File" is not
    // returned.
    return parameters.stream().filter(p -> p.getType().equals("file")).toList();
  }

  public enum ActionAdditionalFlag {
    DISABLE_HEARTBEAT
  }
}
