/*
 * Fixed categories an action can belong to, with OTHER as a catch-all.
 */
package com.altatro.actions;

public enum Kind {
  ATTACK,
  CHECK,
  LOAD_TEST,
  OTHER
}
