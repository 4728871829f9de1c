/*
 * Keeps fabric8 shared informers that cache Kubernetes Services and Pods, either in one namespace
 * or in all of them, and serves their cached contents as blocking lists or as debounced Flux
 * streams. init builds both informers, registers a gauge for each that counts cached keys, and
 * starts them on a background thread. Readers block on a latch until that thread finishes or
 * fails. stop halts whichever informers were created. When no Kubernetes API is present, both
 * informers stay null and the list getters throw IllegalStateException.
 */
package com.altatro.extensions.registration.service.kubernetes;

import com.altatro.kubernetes.KubernetesUtil;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.informers.ResourceEventHandler;
import io.fabric8.kubernetes.client.informers.SharedIndexInformer;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class KubernetesExtensionRegistratorInformerHolder implements KubernetesInformerHolder {

  private static final Logger log =
      LoggerFactory.getLogger(KubernetesExtensionRegistratorInformerHolder.class);

  /**
   * Passed to withLimit, so the informers' list requests ask for at most 100 items at a time.
   */
  private static final long DEFAULT_LIMIT = 100;
  /**
   * A resync period of 0 turns off periodic resync, so handlers fire only on real add, update or
   * delete events.
   */
  private static final long NO_RE_SYNC = 0;
  /**
   * Name of the pod index whose values are "namespace/name" keys built by getKey.
   */
  private static final String INDEX_NAME = "key";

  private final MeterRegistry meterRegistry;
  private final KubernetesUtil kubernetesUtil;
  /**
   * A null or empty value selects all namespaces, because StringUtils.isNotEmpty is false for
   * both.
   */
  private final String autoregistrationNamespaceFilter;

  /**
   * Both informers stay null until init runs with a Kubernetes API present.
   */
  @Nullable private SharedIndexInformer<Service> servicesInformer;

  @Nullable private SharedIndexInformer<Pod> podsInformer;

  /**
   * Released once both informers have synced or starting them has failed, or at once when no
   * Kubernetes API is present; readers block on it.
   */
  private final CountDownLatch initLatch = new CountDownLatch(1);

  public KubernetesExtensionRegistratorInformerHolder(
      MeterRegistry meterRegistry,
      KubernetesUtil kubernetesUtil,
      String autoregistrationNamespaceFilter) {
    this.meterRegistry = meterRegistry;
    this.kubernetesUtil = kubernetesUtil;
    this.autoregistrationNamespaceFilter = autoregistrationNamespaceFilter;
  }

  @PostConstruct
  public void init() {
    // Without an API the latch is released at once, so readers never wait for informers that will
    // not exist.
    if (!kubernetesUtil.isKubernetesApiPresent()) {
      initLatch.countDown();
      return;
    }
    if (StringUtils.isNotEmpty(autoregistrationNamespaceFilter)) {
      log.info(
          "Initialize Kubernetes informers for namespace '{}'.", autoregistrationNamespaceFilter);
    } else {
      log.info("Initialize Kubernetes informers.");
    }
    // runnableInformer builds the informer without starting it, which lets gauges and indexers be
    // attached before the start thread runs.
    servicesInformer =
        withNamespaceFilter(getClient().services()).withLimit(DEFAULT_LIMIT).runnableInformer(NO_RE_SYNC);
    meterRegistry.gauge(
        "k8s.api.informer.content",
        Tags.of("type", "service"),
        servicesInformer,
        value -> value.getIndexer().listKeys().size());

    podsInformer =
        withNamespaceFilter(getClient().pods()).withLimit(DEFAULT_LIMIT).runnableInformer(NO_RE_SYNC);

    // Indexes each pod by "namespace/name"; for example, pod "web-1" in namespace "prod" gets the
    // key "prod/web-1".
    podsInformer.addIndexers(
        Map.of(
            INDEX_NAME,
            pod -> {
              return List.of(getKey(pod));
            }));

    meterRegistry.gauge(
        "k8s.api.informer.content",
        Tags.of("type", "pods"),
        podsInformer,
        value -> value.getIndexer().listKeys().size());

    // Informers are started on a separate thread so init does not block on the initial list;
    // services are synced first, then pods, and only then, or on a failure, is the latch released.
    var thread =
        new Thread(
            () -> {
              try {
                servicesInformer.run();
                log.info("Kubernetes service informer initialized.");
                podsInformer.run();
                log.info("Kubernetes pod informer initialized.");
              } catch (Exception e) {
                log.error("Error while starting informers", e);
              } finally {
                // Released in finally so that a failed start still unblocks readers, who then see
                // whatever the indexers hold instead of waiting forever.
                initLatch.countDown();
              }
            });
    thread.setName("kubernetes-informer-start");
    thread.start();
  }

  /**
   * inNamespace and inAnyNamespace both return a type that is cast to FilterWatchListDeletable, so
   * the caller can chain withLimit either way.
   */
  private <T, L, R extends Resource<T>> FilterWatchListDeletable<T, L, R> withNamespaceFilter(
      MixedOperation<T, L, R> operation) {
    if (StringUtils.isNotEmpty(autoregistrationNamespaceFilter)) {
      return (FilterWatchListDeletable) operation.inNamespace(autoregistrationNamespaceFilter);
    }
    return (FilterWatchListDeletable) operation.inAnyNamespace();
  }

  @PreDestroy
  public void stop() {
    // Null checks are needed because init returns early without creating informers when no API is
    // present.
    if (servicesInformer != null) {
      log.info("Stop watching Kubernetes-Services...");
      servicesInformer.stop();
    }
    if (podsInformer != null) {
      log.info("Stop watching Kubernetes pods");
      podsInformer.stop();
    }
  }

  @Override
  public Flux<Collection<Service>> getServices(Duration debounceTime) {
    return getAllAsFlux(debounceTime, servicesInformer);
  }

  @Override
  public Flux<Collection<Pod>> getPods(Duration debounceTime) {
    return getAllAsFlux(debounceTime, podsInformer);
  }

  @Override
  public Collection<Pod> getPods() {
    return getList(podsInformer);
  }

  /**
   * Each subscription registers a new event handler on the informer, removed again when the
   * subscription ends, and every add, update or delete pushes a timestamp. The leading 0 makes
   * subscribers get a first snapshot without waiting for an event. With sampleTimeout, a snapshot
   * is emitted only after debounceTime passes with no new event, so a burst of changes yields one
   * list.
   */
  private <T> Flux<Collection<T>> getAllAsFlux(
      Duration debounceTime, SharedIndexInformer<T> informer) {
    var source =
        Flux.<Long>create(
            sink -> {
              ResourceEventHandler<T> handler =
                  new ResourceEventHandler<>() {
                    @Override
                    public void onAdd(T obj) {
                      onNext();
                    }

                    @Override
                    public void onUpdate(T oldObj, T newObj) {
                      onNext();
                    }

                    @Override
                    public void onDelete(T obj, boolean deletedFinalStateUnknown) {
                      onNext();
                    }

                    private void onNext() {
                      sink.next(System.currentTimeMillis());
                    }
                  };
              informer.addEventHandlerWithResyncPeriod(handler, NO_RE_SYNC);
              sink.onDispose(() -> informer.removeEventHandler(handler));
            });

    // For example, with a debounceTime of 2s and events at 0s, 1s and 1.5s, nothing is emitted
    // until 3.5s, and then one list is emitted.
    return source
        .startWith(0L)
        .sampleTimeout(v -> Mono.delay(debounceTime))
        .map(
            ts -> {
              // A failure while listing emits an empty list instead of ending the stream with an
              // error.
              try {
                return getList(informer);
              } catch (Exception e) {
                log.info("Unexpected error while gathering all", e);
                return List.of();
              }
            });
  }

  /**
   * Builds the key "namespace/name" from the object's metadata, in the same form as the pod index
   * values.
   */
  private String getKey(HasMetadata metadata) {
    return "%s/%s".formatted(metadata.getMetadata().getNamespace(), metadata.getMetadata().getName());
  }

  @Override
  public Collection<Service> getServices() {
    return getList(servicesInformer);
  }

  /**
   * A null informer throws IllegalStateException, and an interrupted wait returns an empty list;
   * otherwise the indexer's current contents are returned.
   */
  private <T> List<T> getList(SharedIndexInformer<T> informer) {
    if (informer == null) {
      throw new IllegalStateException("KubernetesInformerHolder not initialized");
    }
    if (!awaitInitialization()) {
      return List.of();
    }
    return informer.getIndexer().list();
  }

  /**
   * Blocks until the latch is released and returns true; on interrupt it restores the thread's
   * interrupt flag and returns false.
   */
  private boolean awaitInitialization() {
    try {
      // The log line and the wait are skipped once the latch is already released.
      if (initLatch.getCount() != 0) {
        log.info("Waiting for Kubernetes informer initialization");
        initLatch.await();
      }
      return true;
    } catch (InterruptedException e) {
      log.error("Interrupted while waiting for initialization");
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private KubernetesClient getClient() {
    return kubernetesUtil.getClient();
  }
}
