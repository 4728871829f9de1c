package com.altatro.discovery.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

/**
 * A target type as described by a discovery extension, including how its targets are shown in a
 * table; compared by value to detect changes.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TargetTypeDescription {
  @NotBlank
  private String id;
  /**
   * The platform expects a version bump whenever the description changes.
   */
  @NotBlank
  private String version;
  /**
   * Category and icon carry no constraint and may be null.
   */
  private String category;
  @Valid @NotNull
  private PluralLabel label;
  private String icon;
  @Valid
  private Table table;

  @Data
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Table {
    /**
     * A null list passes, but a null element in it fails validation.
     */
    @Valid
    private List<@NotNull Column> columns;
    @Valid
    private List<@NotNull Order> orderBy;

    /**
     * A column shows the first present of its attribute and the fallback attributes.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Column {
      @NotBlank
      private String attribute;
      private List<String> fallbackAttributes;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Order {
      @NotBlank
      private String attribute;
      /**
       * An order without a direction fails validation.
       */
      @NotNull
      private Direction direction;

      public enum Direction {
        ASC,
        DESC
      }
    }
  }
}
