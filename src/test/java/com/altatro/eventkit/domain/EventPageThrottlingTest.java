/*
 * Checks that EventKitAdapterService waits at least the page throttling between two full event
 * pages. A stubbed WebClient records the time of every request; the first two requests each return
 * one event, and later ones return an empty page. With a page size of 1, each one-event page is
 * full, so exactly three requests are expected.
 */
package com.altatro.eventkit.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.eventkit.EventKitAdapterProperties;
import com.altatro.eventkit.domain.model.ResolvedEventKitListener;
import com.altatro.extensions.common.model.HttpEndpointRef;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/** Full event pages are fetched pageThrottling apart. */
class EventPageThrottlingTest {

  @Test
  void waitsPageThrottlingBetweenPages() {
    List<Long> requests = new CopyOnWriteArrayList<>();
    WebClient platform =
        WebClient.builder()
            .exchangeFunction(
                request -> {
                  requests.add(System.nanoTime());
                  // size() is read after the add, so the first two requests get event times ending
                  // 01Z and 02Z, and every later request gets an empty list.
                  String events = requests.size() <= 2 ? "[{\"eventTime\":\"2030-01-01T00:00:0%dZ\",\"eventName\":\"x\",\"json\":\"{}\"}]".formatted(requests.size()) : "[]";
                  return Mono.just(
                      ClientResponse.create(HttpStatus.OK)
                          .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                          .body("{\"events\":" + events + "}")
                          .build());
                })
            .build();
    HttpEventKitRestOperations extensions = mock(HttpEventKitRestOperations.class);
    when(extensions.list()).thenReturn(Set.of(new ResolvedEventKitListener(HttpEndpointRef.createRoot("POST", "http://127.0.0.1:1/listener"), Set.of("*"))));
    EventKitAdapterProperties properties = new EventKitAdapterProperties();
    properties.setPageSize(1);
    properties.setPageThrottling(Duration.ofMillis(300));
    // Runnable::run makes the executor run work on the calling thread, so fetchAndForwardEvents
    // returns only after all pages.
    EventKitAdapterService service = new EventKitAdapterService(extensions, platform, Runnable::run, properties);
    // The service is prepared before fetching: listeners from the mocked extensions, then a
    // registration success.
    service.updateInfo();
    service.onRegistrationSuccessEvent(new RegistrationSuccessEvent(null, false));

    service.fetchAndForwardEvents();

    assertThat(requests).hasSize(3);
    for (int i = 1; i < 3; i++) {
      // 280 ms, 20 ms below the configured 300 ms, so a gap still counts as throttled if it is
      // measured slightly short.
      assertThat(Duration.ofNanos(requests.get(i) - requests.get(i - 1))).isGreaterThanOrEqualTo(Duration.ofMillis(280));
    }
  }
}
