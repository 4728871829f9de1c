/*
 * Turns repository contents into a stream of extension sets by polling. On every tick it reloads
 * all configurations and expands each one into an Extension per declared type, each rooted at a
 * GET endpoint on the config's URL with its ports, IPs and socket. Each set is rebuilt from
 * scratch, so entries removed from the repository disappear at the next poll.
 */
package com.altatro.extensions.registration.service.repository;

import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionConfig;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.registration.service.ExtensionRegistrator;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import reactor.core.publisher.Flux;

public class RepositoryBasedExtensionRegistrator implements ExtensionRegistrator {

  private final ExtensionRegistrationRepository repository;
  private final Duration repositoryPollingInterval;

  public RepositoryBasedExtensionRegistrator(
      ExtensionRegistrationRepository repository, Duration repositoryPollingInterval) {
    this.repository = repository;
    this.repositoryPollingInterval = repositoryPollingInterval;
  }

  @Override
  public Flux<Set<Extension>> getExtensions() {
    // Flux.interval first emits after one full interval, not immediately; an exception thrown by
    // loadAll terminates the flux with an error.
    return Flux.interval(repositoryPollingInterval)
        .map(tick -> mapToExtension(repository.loadAll()));
  }

  Set<Extension> mapToExtension(List<ExtensionConfig> extensionConfigs) {
    HashSet<Extension> result = new HashSet<>();
    for (ExtensionConfig extensionConfig : extensionConfigs) {
      for (ExtensionType type : extensionConfig.getTypes()) {
        result.add(
            new Extension(
                repository.getClass().getSimpleName(),
                type,
                HttpEndpointRef.createRoot(
                    "GET",
                    extensionConfig.getUrl().toString(),
                    null,
                    extensionConfig.getAdditionalPorts(),
                    extensionConfig.getIps(),
                    extensionConfig.getUnixSocket())));
      }
    }
    return result;
  }
}
