/*
 * Combines filters with a logical AND. An attribute passes only if every filter accepts it,
 * checking stops at the first rejection, and with no filters everything passes.
 */
package com.altatro.connector.discovery.attributefilter;

public class CompositeAttributeFilter implements AttributeFilter {
  private final AttributeFilter[] filters;

  public CompositeAttributeFilter(AttributeFilter... filters) {
    this.filters = filters;
  }

  @Override
  public boolean test(String key, String value) {
    for (var filter : filters) {
      if (!filter.test(key, value)) {
        return false;
      }
    }
    return true;
  }
}
