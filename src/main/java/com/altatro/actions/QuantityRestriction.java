/*
 * Three fixed restriction values; no behaviour is attached to them here.
 */
package com.altatro.actions;

public enum QuantityRestriction {
  EXACTLY_ONE,
  ALL,
  NONE
}
