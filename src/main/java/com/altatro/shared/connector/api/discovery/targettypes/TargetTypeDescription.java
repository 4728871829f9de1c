/*
 * Immutable wire form of a target type, with the same fields as the registry's mutable class; the
 * table, its columns and sort orders are nested records.
 */
package com.altatro.shared.connector.api.discovery.targettypes;

import com.altatro.shared.connector.api.common.PluralLabel;

import java.util.List;

public record TargetTypeDescription(
    String id, String version, String category, PluralLabel label, String icon, Table table) {

  public record Table(List<Column> columns, List<Order> orderBy) {

    /**
     * The fallback attributes keep their list order.
     */
    public record Column(String attribute, List<String> fallbackAttributes) {}

    public record Order(String attribute, Direction direction) {

      public enum Direction {
        ASC,
        DESC
      }
    }
  }
}
