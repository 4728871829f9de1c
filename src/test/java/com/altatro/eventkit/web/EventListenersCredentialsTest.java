/*
 * Checks that GET /events/listeners shows a listener's host and path but not its basic-auth
 * username or password. The listener endpoint is resolved from a root that carries credentials.
 * The service learns of it through onAutoDiscoveryUpdate from a mocked extension list. The handler
 * is then called through WebTestClient with the agent's own Jackson mapper as the JSON encoder, so
 * fields are serialized as the agent would.
 */
package com.altatro.eventkit.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.eventkit.EventKitAdapterProperties;
import com.altatro.eventkit.domain.EventKitAdapterService;
import com.altatro.eventkit.domain.HttpEventKitRestOperations;
import com.altatro.eventkit.domain.model.ResolvedEventKitListener;
import com.altatro.extensions.common.model.ExtensionRegistrationUpdateEvent;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.model.UsernameAndPassword;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * GET /events/listeners (encoded as the agent does) shows where events go, but not the extension's
 * credentials.
 */
class EventListenersCredentialsTest {

  @Test
  void listenersAreShownWithoutBasicAuthCredentials() {
    HttpEndpointRef index = HttpEndpointRef.createRoot("GET", "http://127.0.0.1:1/", new UsernameAndPassword("user", "s3cret"), null, null, null);
    HttpEventKitRestOperations extensions = mock(HttpEventKitRestOperations.class);
    // The listener endpoint is resolved from the root that carries the credentials, so it can
    // carry them too.
    when(extensions.list()).thenReturn(Set.of(new ResolvedEventKitListener(index.resolve("POST", "/events/listener"), Set.of("*"))));
    EventKitAdapterService service = new EventKitAdapterService(extensions, WebClient.create(), Runnable::run, new EventKitAdapterProperties());
    // Loads the listener list from the mocked extensions before the handler is called.
    service.onAutoDiscoveryUpdate(new ExtensionRegistrationUpdateEvent());

    WebTestClient.bindToController(new EventListenerHttpHandler(service))
        .httpMessageCodecs(codecs -> codecs.defaultCodecs().jackson2JsonEncoder(new Jackson2JsonEncoder(ConnectivityConfiguration.createObjectMapper())))
        .build()
        .get().uri("/events/listeners").exchange()
        .expectStatus().isOk()
        .expectBody(String.class)
        .value(body -> assertThat(body).contains("127.0.0.1:1", "/events/listener").doesNotContain("s3cret", "user"));
  }
}
