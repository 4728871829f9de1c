/*
 * Treats "password" parameters exactly like strings, registering only under its own type name
 * instead of the string types.
 */
package com.altatro.actions.kit.parameters;

import java.util.Collections;
import java.util.Set;

public class PasswordParameterTranslator extends StringParameterTranslator {
  public static final Set<String> PARAMETER_TYPES = Collections.singleton("password");

  @Override
  public Set<String> getParameterTypes() {
    return PARAMETER_TYPES;
  }
}
