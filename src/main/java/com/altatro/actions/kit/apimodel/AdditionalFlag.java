/*
 * Additional flags, with DISABLE_HEARTBEAT as the only value.
 */
package com.altatro.actions.kit.apimodel;

public enum AdditionalFlag {
  DISABLE_HEARTBEAT,
}
