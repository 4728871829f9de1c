package com.altatro.actions.kit.apimodel;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * The target an action runs against, as sent to the extension: its name and all its attribute
 * values per key.
 */
@Value
@NonFinal
public class Target {
  @NotNull String name;
  /**
   * One key can carry several values; the map is required but may be empty.
   */
  @NotNull Map<String, List<String>> attributes;
}
