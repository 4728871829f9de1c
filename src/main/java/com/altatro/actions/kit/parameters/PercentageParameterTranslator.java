/*
 * Handles "percentage" parameters with the integer translation, parsing text as a double, under
 * its own type name.
 */
package com.altatro.actions.kit.parameters;

import java.util.Collections;
import java.util.Set;

public class PercentageParameterTranslator extends IntegerParameterTranslator {
  public static final Set<String> PARAMETER_TYPES = Collections.singleton("percentage");

  @Override
  public Set<String> getParameterTypes() {
    return PARAMETER_TYPES;
  }
}
