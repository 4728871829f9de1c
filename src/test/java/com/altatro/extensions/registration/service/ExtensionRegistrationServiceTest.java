/*
 * Checks that ExtensionRegistrationService publishes one ExtensionDeletionEvent for a removed
 * extension, however many listeners are registered. The only registrator emits a set holding one
 * extension and then an empty set, so that extension disappears once. Two mock listeners are
 * passed in, and the test verifies the publisher was called exactly once.
 */
package com.altatro.extensions.registration.service;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionDeletionEvent;
import com.altatro.extensions.common.model.ExtensionListener;
import com.altatro.extensions.common.model.HttpEndpointRef;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEventPublisher;

import reactor.core.publisher.Flux;

class ExtensionRegistrationServiceTest {

  @Test
  void removalIsPublishedOnceWhateverTheNumberOfListeners() {
    Extension extension = new Extension("test", null, HttpEndpointRef.createRoot("GET", "http://localhost:1"));
    // ExtensionRegistrator is written as a lambda around its single stream method. The second,
    // empty set removes the extension that the first one added.
    ExtensionRegistrator registrator = () -> Flux.just(Set.of(extension), Set.of());
    ApplicationEventPublisher publisher = mock(ApplicationEventPublisher.class);
    var service = new ExtensionRegistrationService(
        List.of(registrator), List.of(mock(ExtensionListener.class), mock(ExtensionListener.class)), publisher,
        Duration.ofMillis(10));

    service.startExtensionRegistration();

    // Plain verify means exactly one call, so a publication per listener would fail here.
    verify(publisher).publishEvent(any(ExtensionDeletionEvent.class));
    // Stops the service so its subscription does not outlive the test.
    service.stopExtensionRegistration();
  }
}
