/*
 * Serves GET /preflights/metadata, returning the registry's available preflight actions as raw
 * metadata, without the PreflightAction mapping the submitter applies.
 */
package com.altatro.connector.preflight;

import com.altatro.preflight.registry.PreflightActionMetadata;
import com.altatro.preflight.registry.PreflightActionRegistry;

import java.util.Collection;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/preflights")
public class PreflightHttpHandler {

  private final PreflightActionRegistry registry;

  public PreflightHttpHandler(final PreflightActionRegistry registry) {
    this.registry = registry;
  }

  /**
   * Spring serializes the returned collection as the response body, one entry per available
   * action.
   */
  @GetMapping("/metadata")
  public Collection<PreflightActionMetadata> getInfos() {
    return registry.getAvailablePreflightActions();
  }
}
