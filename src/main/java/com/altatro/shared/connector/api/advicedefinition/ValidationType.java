/*
 * Kind of an advice validation step, held in Validation's type field.
 */
package com.altatro.shared.connector.api.advicedefinition;

public enum ValidationType {
  EXPERIMENT,
  TEXT
}
