/*
 * Polls the agent's event endpoint page by page and forwards each event to the extension listeners
 * that subscribe to its name. updateInfo refreshes the listener set on a schedule and on
 * auto-discovery updates. It publishes the set through an atomic reference, so polling and
 * forwarding read one complete set. Registration events switch polling on or off, and
 * fetchAndForwardEvents does nothing until a success arrives. lastFetch is the time cursor shared
 * by fetchAndForwardEvents and processPage: it is seeded with the clock's current time and
 * advanced to the newest event time of each page.
 */
package com.altatro.eventkit.domain;

import com.altatro.connector.register.RegistrationFailedEvent;
import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.eventkit.EventKitAdapterProperties;
import com.altatro.eventkit.domain.model.ResolvedEventKitListener;
import com.altatro.extensions.common.model.ExtensionRegistrationUpdateEvent;
import com.altatro.shared.connector.api.events.Event;
import com.altatro.shared.connector.api.events.EventList;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

public class EventKitAdapterService {
    /**
     * Only a listen-to set exactly equal to {"*"} means "all events"; a set such as {"*",
     * "order.created"} is not equal to it and is matched by name only.
     */
    private static final Set<String> LISTEN_TO_ALL_EVENTS = Set.of("*");
    private static final Logger log = LoggerFactory.getLogger(EventKitAdapterService.class);
    private final HttpEventKitRestOperations restOperations;
    private final WebClient webClient;
    private final Executor executor;

    private final EventKitAdapterProperties eventKitAdapterProperties;

    public EventKitAdapterService(
            HttpEventKitRestOperations restOperations,
            WebClient webClient,
            Executor executor,
            EventKitAdapterProperties eventKitAdapterProperties) {
        this.restOperations = restOperations;
        this.webClient = webClient;
        this.executor = executor;
        this.eventKitAdapterProperties = eventKitAdapterProperties;
    }

    private final AtomicReference<Set<ResolvedEventKitListener>> listenersRef = new AtomicReference<>(
            Set.of());

    /**
     * Read only to seed lastFetch when no cursor exists; setClock replaces it.
     */
    private Clock clock = Clock.systemUTC();

    private boolean enabled = false;
    /**
     * Null means no cursor yet; the next poll starts from the clock's current instant.
     */
    private Instant lastFetch = null;

    @EventListener
    public void onAutoDiscoveryUpdate(ExtensionRegistrationUpdateEvent ignored) {
        updateInfo();
    }

    @EventListener
    public void onRegistrationSuccessEvent(RegistrationSuccessEvent event) {
        enabled = true;
        // Clearing the cursor makes the next poll start from the current time, so events older
        // than that are not requested after a changed registration.
        if (event.changed()) {
            lastFetch = null;
        }
    }

    @EventListener
    public void onRegistrationFailedEvent(RegistrationFailedEvent event) {
        enabled = false;
    }

    public Set<ResolvedEventKitListener> getListeners() {
        return listenersRef.get();
    }

    @Scheduled(
            fixedDelayString = "${altatro.agent.events.extensionsFetchIntervalInSeconds:300}",
            timeUnit = TimeUnit.SECONDS)
    protected void updateInfo() {
        var listeners = restOperations.list();
        // Set equality compares elements, so the reference is replaced, and the count is logged,
        // only when the listed listeners actually differ.
        if (!Objects.equals(listeners, listenersRef.get())) {
            listenersRef.set(listeners);
            log.info("Refreshed event kit listeners. Now got {} listeners.", listeners.size());
        }
    }

    @Scheduled(
            fixedDelayString = "${altatro.agent.events.fetchIntervalInSeconds:5}",
            timeUnit = TimeUnit.SECONDS)
    protected void fetchAndForwardEvents() {
        if (!enabled) {
            return;
        }

        if (listenersRef.get().isEmpty()) {
            return;
        }
        // Builds the union of all listened names, sent as "event" query parameters. For example,
        // listeners {a} and {b, c} give {a, b, c}. If any listener is "*", the set is cleared and
        // the loop stops, so no event parameter is sent at all.
        var eventFilter = new HashSet<String>();
        for (ResolvedEventKitListener listener : listenersRef.get()) {
            if (LISTEN_TO_ALL_EVENTS.equals(listener.getListenTo())) {
                eventFilter.clear();
                break;
            }
            eventFilter.addAll(listener.getListenTo());
        }

        if (this.lastFetch == null) {
            this.lastFetch = clock.instant();
        }

        int page = 0;
        // Keeps requesting pages, pageThrottling apart, while each page comes back full, then
        // waits for the next scheduled run.
        while (processPage(eventFilter)) {
            page++;
            log.debug("Fetched page {} of events.", page);
            // Pauses for pageThrottling between consecutive full pages.
            LockSupport.parkNanos(eventKitAdapterProperties.getPageThrottling().toNanos());
        }
    }

    protected boolean processPage(Set<String> eventFilter) {
        try {
            var response = webClient
                    .get()
                    .uri(
                            uriBuilder -> {
                                var uri = uriBuilder
                                        .path("/agent/events")
                                        .queryParam("pageSize", eventKitAdapterProperties.getPageSize())
                                        .queryParam("from", lastFetch.plus(1, ChronoUnit.MICROS));
                                for (String filter : eventFilter) {
                                    uri.queryParam("event", filter);
                                }
                                return uri.build();
                            }
                    ).
                    accept(MediaType.parseMediaType("application/json")).
                    retrieve().
                    bodyToMono(EventList.class).
                    blockOptional().
                    orElseThrow();

            var events = response.getEvents();
            if (events == null || events.isEmpty()) {
                return false;
            }

            log.debug("Fetched {} events.", events.size());
            // Events are handed to listeners before the cursor moves, so a failure after this
            // point leaves the cursor unchanged.
            forwardEvents(events);

            // The cursor becomes the largest event time in the page, whatever order the events
            // arrive in.
            events
                    .stream()
                    .map(Event::getEventTime)
                    .max(Instant::compareTo)
                    .ifPresent(max -> lastFetch = max);

            // A full page suggests more events are waiting. With pageSize 100, 100 events returns
            // true and the loop fetches again, while 37 returns false.
            return events.size() == eventKitAdapterProperties.getPageSize();
        } catch (Exception ex) {
            // Any failure is logged and ends the loop until the next scheduled run. lastFetch is
            // untouched, so the same range is requested again.
            if (ex instanceof WebClientResponseException responseException) {
                log.warn("Failed to fetch events: {} - {}", responseException.getStatusCode(), responseException.getResponseBodyAsString());
            } else {
                log.warn("Failed to fetch events: {}", ex.getMessage());
            }

            return false;
        }
    }

    private void forwardEvents(List<Event> events) {
        var listeners = listenersRef.get();

        for (Event event : events) {
            int count = 0;
            for (ResolvedEventKitListener listener : listeners) {
                if (shouldForward(listener, event.getEventName())) {
                    count++;
                    // Each matching call is submitted to the executor and not awaited. count is
                    // the number of calls submitted, not the number that succeeded.
                    executor.execute(() -> restOperations.triggerListener(listener.getEndpoint(), event.getJson()));
                }
            }

            log.info("Forwarded event {} to {} of {} extension-listeners.", event.getEventName(), count, listeners.size());
        }
    }

    /**
     * @param listener the listener to check.
     * @param eventName the event name, compared case-insensitively.
     * @return true if the listener should forward the event.
     */
    boolean shouldForward(ResolvedEventKitListener listener, String eventName) {
        if (LISTEN_TO_ALL_EVENTS.equals(listener.getListenTo())) {
            return true;
        }

        // The event name is lowercased because list stores each listener's names in lowercase.
        return listener.getListenTo().contains(eventName.toLowerCase(Locale.ROOT));
    }

    /**
     * Allow overriding the clock.
     */
    public void setClock(Clock clock) {
        this.clock = clock;
    }
}
