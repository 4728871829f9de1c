/*
 * Turns the extension snapshots emitted by every registrator into individual additions and
 * removals, and tells each listener about them at once. It also publishes an application event for
 * every removal, plus one debounced update event per burst of changes. One reactive pipeline holds
 * all state: scan keeps the last snapshot per registrator and diffs each new one against it. The
 * pipeline starts when the application is ready and is disposed on shutdown; starting again first
 * disposes the running one.
 */
package com.altatro.extensions.registration.service;

import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionDeletionEvent;
import com.altatro.extensions.common.model.ExtensionListener;
import com.altatro.extensions.common.model.ExtensionRegistrationUpdateEvent;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class ExtensionRegistrationService {

  private static final Logger log = LoggerFactory.getLogger(ExtensionRegistrationService.class);

  private final Collection<ExtensionRegistrator> registrators;
  private final Collection<ExtensionListener> listeners;
  private final ApplicationEventPublisher publisher;
  /**
   * Quiet period before an update event is published; five seconds unless the four-argument
   * constructor supplies another.
   */
  private final Duration debounceTime;
  /**
   * Handle to the running pipeline; null until the first start.
   */
  private Disposable subscription;

  public ExtensionRegistrationService(Collection<ExtensionRegistrator> registrators, Collection<ExtensionListener> listeners,
                                      ApplicationEventPublisher publisher) {
    this(registrators, listeners, publisher, Duration.ofSeconds(5));
  }

  public ExtensionRegistrationService(Collection<ExtensionRegistrator> registrators, Collection<ExtensionListener> listeners,
                                      ApplicationEventPublisher publisher, Duration debounceTime) {
    this.registrators = registrators;
    this.listeners = listeners;
    this.publisher = publisher;
    this.debounceTime = debounceTime;
  }

  @EventListener(ApplicationReadyEvent.class)
  public void onApplicationReady() {
    startExtensionRegistration();
  }

  public void startExtensionRegistration() {
    // Disposing any earlier subscription first lets this be called again to restart without
    // running two pipelines.
    stopExtensionRegistration();
    // Each registrator is scanned on its own, so diffs are per registrator, and an error from any
    // one ends the merged stream for all.
    subscription = Flux.fromIterable(registrators)
      .flatMap(extensionRegistrator -> extensionRegistrator.getExtensions()
        .scan(ScanState.empty(), this::scan)
        .flatMap(s -> Flux.fromIterable(s.changes())))
      .doOnNext(this::informListenersAboutChange)
      .sampleTimeout((v) -> Mono.delay(debounceTime))
      .doOnNext(this::informAboutExtensionRegistrationUpdate)
      .doOnError(e -> log.error("Uncaught error while registering extensions. Extension-registry will stop.", e))
      .subscribe();
  }

  @PreDestroy
  public void stopExtensionRegistration() {
    if (subscription != null) {
      subscription.dispose();
    }
  }

  /**
   * Diffs a snapshot against the previous one by equality: previous {A, B} and new {B, C} give ADD
   * C and REMOVE A, and {B, C} becomes the state for the next snapshot. The empty seed that scan
   * emits first carries no changes, so it notifies no one.
   */
  private ScanState scan(ScanState previous, Set<Extension> extensions) {
    HashSet<Extension> newExtensions = new HashSet<>(extensions);
    newExtensions.removeAll(previous.extensions);
    HashSet<Change> changes = newExtensions.stream().map(e -> new Change(ChangeType.ADD, e)).collect(Collectors.toCollection(HashSet::new));
    HashSet<Extension> removedExtensions = new HashSet<>(previous.extensions);
    removedExtensions.removeAll(extensions);
    changes.addAll(removedExtensions.stream().map(e -> new Change(ChangeType.REMOVE, e)).collect(Collectors.toSet()));

    return new ScanState(extensions, changes);
  }

  private void informListenersAboutChange(Change change) {
    log.info("Extension-registry change: {} {}", change.type(), change.extension());
    listeners.forEach(l -> {
      // Each listener is guarded separately, so one failing listener stops neither the others nor
      // the stream.
      try {
        if (change.type.equals(ChangeType.ADD)) {
          l.add(change.extension);
        } else {
          l.remove(change.extension);
        }
      } catch (Exception e) {
        log.warn("Failed to inform listener about extension change: {}", change, e);
      }
    });
    // Deletion is published only after all listeners have handled the removal.
    if (change.type.equals(ChangeType.REMOVE)) {
      informAboutExtensionRegistrationDeletion(change);
    }
  }

  private void informAboutExtensionRegistrationUpdate(Change change) {
    try {
      publisher.publishEvent(new ExtensionRegistrationUpdateEvent());
    } catch (Exception e) {
      log.warn("Failed to inform listeners about extension registration update.", e);
    }
  }

  private void informAboutExtensionRegistrationDeletion(Change change) {
    try {
      publisher.publishEvent(new ExtensionDeletionEvent(change.extension()));
    } catch (Exception e) {
      log.warn("Failed to inform listeners about extension registration deletion.", e);
    }
  }

  private enum ChangeType {
    ADD, REMOVE
  }

  private record Change(ChangeType type, Extension extension) {
  }

  private record ScanState(Set<Extension> extensions, Set<Change> changes) {

    private static ScanState empty() {
      return new ScanState(Set.of(), Set.of());
    }

  }
}
