/*
 * Contract for reading cached Kubernetes Services and Pods either as one blocking snapshot or as a
 * Flux that emits a fresh snapshot once changes settle for debounceTime.
 */
package com.altatro.extensions.registration.service.kubernetes;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Service;

import java.time.Duration;
import java.util.Collection;

import reactor.core.publisher.Flux;

public interface KubernetesInformerHolder {
  Flux<Collection<Service>> getServices(Duration debounceTime);

  Flux<Collection<Pod>> getPods(Duration debounceTime);

  Collection<Pod> getPods();

  Collection<Service> getServices();
}
