package com.altatro.shared.connector.api.actions;

/**
 * Category of an action as sent to the platform; the constants match {@code actions.Kind}.
 */
public enum ActionKind {
  /**
   * The constant names are the JSON values, so renaming one changes what the platform receives.
   */
  ATTACK,
  CHECK,
  LOAD_TEST,
  OTHER
}
