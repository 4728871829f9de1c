package com.altatro.discovery.registry;

import java.util.Collection;

/** Returns description of target types */
public interface TargetTypeRegistry {

  /**
   * Returns collection of {@link TargetTypeDescription}.
   *
   * @return collection of target type descriptions
   */
  Collection<TargetTypeDescription> getTargetTypeDescriptions();
}
