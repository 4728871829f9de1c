/*
 * Wires the HTTP preflight kit into Spring. It builds the REST operations, taking the retry count
 * and backoff from the stop settings of the action properties. It hands those operations, together
 * with the event publisher, to the registry, and registers a gauge that reports how many preflight
 * actions the registry currently offers.
 */
package com.altatro.preflight;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.actions.ActionProperties;
import com.altatro.actions.aws.AwsProperties;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;
import com.altatro.preflight.kit.HttpPreflightKitRegistry;
import com.altatro.preflight.kit.HttpPreflightKitRestOperations;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@EnableConfigurationProperties({ActionProperties.class, AwsProperties.class})
public class PreflightCommonConfiguration {
  @Bean
  public HttpPreflightKitRegistry HttpPreflightKitRegistry(
      HttpPreflightKitRestOperations restOperations,
      ApplicationEventPublisher publisher,
      MeterRegistry meterRegistry) {
    var registry = new HttpPreflightKitRegistry(restOperations, publisher);
    // The gauge keeps a reference to the registry and evaluates the lambda on every read. Because
    // of that, the reported count follows each refresh without further updates. The registry is a
    // singleton bean, so the weakly held gauge target stays reachable.
    meterRegistry.gauge("preflight.loaded", registry, r -> r.getAvailablePreflightActions().size());
    return registry;
  }

  @Bean
  public HttpPreflightKitRestOperations HttpPreflightKitRestOperations(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
      ActionProperties actionProperties,
      ExtensionResponseValidationService extensionResponseValidationService,
      ExtensionHttpClient extensionHttpClient) {
    // The retry count and backoff for every preflight call, including start and status, come from
    // the stop section of the action properties.
    return new HttpPreflightKitRestOperations(
        objectMapper,
        extensionResponseValidationService,
        extensionHttpClient,
        actionProperties.getStop().getMaxRetries(),
        actionProperties.getStop().getRetryBackoff());
  }
}
