/*
 * Wires the event kit adapter into Spring by building three beans. The REST operations bean lists
 * and calls extension listeners. The adapter service polls events and fans them out to those
 * listeners through its own executor. The HTTP handler is given that service. Properties bound
 * from EventKitAdapterProperties supply page size and throttling to the service.
 */
package com.altatro.eventkit.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.eventkit.EventKitAdapterProperties;
import com.altatro.eventkit.domain.EventKitAdapterService;
import com.altatro.eventkit.domain.HttpEventKitRestOperations;
import com.altatro.eventkit.web.EventListenerHttpHandler;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Spring configuration for the event kit adapter.
 */
@AutoConfiguration
@EnableConfigurationProperties(EventKitAdapterProperties.class)
public class EventKitAdapterConfiguration {
  /**
   * The "altatroObjectMapper" qualifier picks that mapper for error handling when more than one
   * ObjectMapper bean exists.
   */
  @Bean
  HttpEventKitRestOperations httpEventKitRestOperations(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
      ExtensionResponseValidationService extensionResponseValidationService,
      ExtensionHttpClient extensionHttpClient) {
    return new HttpEventKitRestOperations(
        objectMapper,
        extensionResponseValidationService,
        extensionHttpClient
    );
  }

  @Bean
  EventKitAdapterService eventKitAdapterService(
      HttpEventKitRestOperations httpEventKitRestOperations,
      WebClient webClient, EventKitAdapterProperties properties
  ) {
    // Core size 0 lets idle threads be removed after 60 seconds, and the LinkedBlockingQueue has
    // no capacity bound, so submitted listener calls are queued rather than rejected. Threads are
    // created through a CustomizableThreadFactory with the "event-kit-" prefix, which makes them
    // recognisable in thread dumps and logs.
    var executor = new ThreadPoolExecutor(
        0, 10, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(),
        (r) -> new CustomizableThreadFactory("event-kit-").newThread(r)
    );

    return new EventKitAdapterService(
        httpEventKitRestOperations,
        webClient,
        executor,
        properties
    );
  }

  /**
   * The handler's only dependency is the adapter service, passed in as "registry", so it works on
   * the same listener set the polling service maintains.
   */
  @Bean
  EventListenerHttpHandler eventListenerHttpHandler(EventKitAdapterService registry) {
    return new EventListenerHttpHandler(registry);
  }
}
