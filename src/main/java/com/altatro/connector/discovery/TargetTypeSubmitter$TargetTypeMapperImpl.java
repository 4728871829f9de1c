/*
 * Converts a discovery registry target type description into the shared connector API description
 * that is sent to the server, copying each field across. mapTargetTypeDescription is the entry
 * point: it hands the label to pluralLabelToPluralLabel and the table to tableToTable.
 * tableToTable in turn maps its column list and its order list element by element, and each
 * order's direction goes through an enum switch. Each helper returns null for a null input, so a
 * missing label, table or list stays null and is never turned into an empty value. No state is
 * held, so one instance can serve all calls.
 */
package com.altatro.connector.discovery;

import com.altatro.shared.connector.api.common.PluralLabel;
import com.altatro.shared.connector.api.discovery.targettypes.TargetTypeDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Mappers.getMapper(TargetTypeMapper.class) in TargetTypeSubmitter finds this class by its name,
 * so renaming or moving it breaks that lookup.
 */
public class TargetTypeSubmitter$TargetTypeMapperImpl implements TargetTypeSubmitter.TargetTypeMapper {

  @Override
  public TargetTypeDescription mapTargetTypeDescription(
      com.altatro.discovery.registry.TargetTypeDescription targetTypeDescription) {
    // A null description maps to null, and createRequest then puts that null into the request's
    // set as it is.
    if (targetTypeDescription == null) {
      return null;
    }

    String id = null;
    String version = null;
    String category = null;
    PluralLabel label = null;
    String icon = null;
    TargetTypeDescription.Table table = null;

    id = targetTypeDescription.getId();
    version = targetTypeDescription.getVersion();
    category = targetTypeDescription.getCategory();
    // The label and the table have different types in the registry and in the API, so they are
    // rebuilt through helpers instead of being passed by reference.
    label = pluralLabelToPluralLabel(targetTypeDescription.getLabel());
    icon = targetTypeDescription.getIcon();
    table = tableToTable(targetTypeDescription.getTable());

    TargetTypeDescription targetTypeDescription1 =
        new TargetTypeDescription(id, version, category, label, icon, table);

    return targetTypeDescription1;
  }

  protected PluralLabel pluralLabelToPluralLabel(
      com.altatro.discovery.registry.PluralLabel pluralLabel) {
    if (pluralLabel == null) {
      return null;
    }

    String one = null;
    String other = null;

    one = pluralLabel.getOne();
    other = pluralLabel.getOther();

    PluralLabel pluralLabel1 = new PluralLabel(one, other);

    return pluralLabel1;
  }

  protected TargetTypeDescription.Table.Column columnToColumn(
      com.altatro.discovery.registry.TargetTypeDescription.Table.Column column) {
    if (column == null) {
      return null;
    }

    List<String> fallbackAttributes = null;
    String attribute = null;

    // The fallback attributes are copied into a new list, so the request does not hold the
    // registry's own list. A null list stays null and is not replaced with an empty one.
    List<String> list = column.getFallbackAttributes();
    if (list != null) {
      fallbackAttributes = new ArrayList<String>(list);
    }
    attribute = column.getAttribute();

    TargetTypeDescription.Table.Column column1 =
        new TargetTypeDescription.Table.Column(attribute, fallbackAttributes);

    return column1;
  }

  protected List<TargetTypeDescription.Table.Column> columnListToColumnList(
      List<com.altatro.discovery.registry.TargetTypeDescription.Table.Column> list) {
    if (list == null) {
      return null;
    }

    List<TargetTypeDescription.Table.Column> list1 =
        new ArrayList<TargetTypeDescription.Table.Column>(list.size());
    // The output keeps the input's order and size, and a null column becomes a null entry.
    for (com.altatro.discovery.registry.TargetTypeDescription.Table.Column column : list) {
      list1.add(columnToColumn(column));
    }

    return list1;
  }

  protected TargetTypeDescription.Table.Order.Direction directionToDirection(
      com.altatro.discovery.registry.TargetTypeDescription.Table.Order.Direction direction) {
    if (direction == null) {
      return null;
    }

    TargetTypeDescription.Table.Order.Direction direction1;

    // Constants are matched one by one, so ASC maps to ASC and DESC maps to DESC. A registry
    // constant with no case here throws IllegalArgumentException, which fails the whole submission
    // when it is caught in submitTargetTypes.
    switch (direction) {
      case ASC:
        direction1 = TargetTypeDescription.Table.Order.Direction.ASC;
        break;
      case DESC:
        direction1 = TargetTypeDescription.Table.Order.Direction.DESC;
        break;
      default:
        throw new IllegalArgumentException("Unexpected enum constant: " + direction);
    }

    return direction1;
  }

  protected TargetTypeDescription.Table.Order orderToOrder(
      com.altatro.discovery.registry.TargetTypeDescription.Table.Order order) {
    if (order == null) {
      return null;
    }

    String attribute = null;
    TargetTypeDescription.Table.Order.Direction direction = null;

    attribute = order.getAttribute();
    // A null direction stays null, because directionToDirection returns null before the switch.
    direction = directionToDirection(order.getDirection());

    TargetTypeDescription.Table.Order order1 =
        new TargetTypeDescription.Table.Order(attribute, direction);

    return order1;
  }

  protected List<TargetTypeDescription.Table.Order> orderListToOrderList(
      List<com.altatro.discovery.registry.TargetTypeDescription.Table.Order> list) {
    if (list == null) {
      return null;
    }

    List<TargetTypeDescription.Table.Order> list1 =
        new ArrayList<TargetTypeDescription.Table.Order>(list.size());
    // As with columns, order entries keep their position, and null entries stay null.
    for (com.altatro.discovery.registry.TargetTypeDescription.Table.Order order : list) {
      list1.add(orderToOrder(order));
    }

    return list1;
  }

  protected TargetTypeDescription.Table tableToTable(
      com.altatro.discovery.registry.TargetTypeDescription.Table table) {
    if (table == null) {
      return null;
    }

    List<TargetTypeDescription.Table.Column> columns = null;
    List<TargetTypeDescription.Table.Order> orderBy = null;

    // Columns and orderBy are mapped independently, so either can be null while the other is
    // filled.
    columns = columnListToColumnList(table.getColumns());
    orderBy = orderListToOrderList(table.getOrderBy());

    TargetTypeDescription.Table table1 = new TargetTypeDescription.Table(columns, orderBy);

    return table1;
  }
}
