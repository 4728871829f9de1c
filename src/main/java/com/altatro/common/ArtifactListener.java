/*
 * Receives artifacts as named input streams; NOOP discards them.
 */
package com.altatro.common;

import java.io.InputStream;
import java.util.Map;

public interface ArtifactListener {
  ArtifactListener NOOP = artifacts -> {};

  void notify(Map<String, InputStream> artifacts);
}
