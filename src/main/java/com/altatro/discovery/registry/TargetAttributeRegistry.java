package com.altatro.discovery.registry;

import java.util.Collection;

/** Returns description of target attributes */
public interface TargetAttributeRegistry {

  /**
   * Returns collection of {@link TargetAttributeDescription}.
   *
   * @return collection of attribute definitions
   */
  Collection<TargetAttributeDescription> getTargetAttributeDescriptions();
}
