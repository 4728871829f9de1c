package com.altatro.discovery.registry;

import com.altatro.discovery.Discovery;

import java.util.List;

/** Registration of Target Discoveries (meta information) */
public interface DiscoveryRegistry {

  /**
   * Returns list of {@link Discovery} objects.
   *
   * @return list of available discoveries
   */
  List<Discovery> getAvailableDiscoveries();
}
