/*
 * One key and value pair describing a target, read through two getters.
 */
package com.altatro.actions;

public interface TargetAttribute {
  String getKey();

  String getValue();
}
