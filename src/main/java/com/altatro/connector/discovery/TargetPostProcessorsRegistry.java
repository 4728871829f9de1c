/*
 * Holds the post-processors passed in at construction and returns that same collection object, so
 * later changes to the caller's list show through.
 */
package com.altatro.connector.discovery;

import com.altatro.discovery.TargetPostProcessor;

import java.util.Collection;
import java.util.List;

public class TargetPostProcessorsRegistry {
  private final Collection<TargetPostProcessor> targetPostProcessors;

  public TargetPostProcessorsRegistry(List<TargetPostProcessor> targetPostProcessors) {
    this.targetPostProcessors = targetPostProcessors;
  }

  public Collection<TargetPostProcessor> getTargetPostProcessors() {
    return targetPostProcessors;
  }
}
