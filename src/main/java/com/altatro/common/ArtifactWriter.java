package com.altatro.common;

/**
 * A writer for artifacts
 */
public interface ArtifactWriter {

  /**
   * Replaces any listener set before.
   */
  void setArtifactListener(ArtifactListener artifactListener);
}
