/*
 * Pairs a discovered target with a version number, and from starts the version at zero.
 */
package com.altatro.connector.discovery;

import com.altatro.discovery.Target;

public record VersionedTarget(Target target, int version) {

  public static VersionedTarget from(Target t) {
    return new VersionedTarget(t, 0);
  }
}
