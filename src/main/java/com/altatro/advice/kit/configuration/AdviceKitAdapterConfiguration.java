/*
 * Registers the beans the agent uses to reach advice kits over HTTP and binds
 * AdviceKitAdapterProperties. The rest-operations bean is built from the qualified mapper, the
 * response validation service and the extension HTTP client. The registry is built on top of that
 * bean together with Spring's event publisher, so Spring creates the operations bean first.
 */
package com.altatro.advice.kit.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.advice.kit.AdviceKitAdapterProperties;
import com.altatro.advice.kit.domain.HttpAdviceKitRegistry;
import com.altatro.advice.kit.domain.HttpAdviceKitRestOperations;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

/**
 * Picked up through Spring Boot's auto-configuration mechanism.
 */
@AutoConfiguration
@EnableConfigurationProperties(AdviceKitAdapterProperties.class)
public class AdviceKitAdapterConfiguration {
  /**
   * Uses the "altatroObjectMapper" qualifier to pick that specific mapper when several
   * ObjectMapper beans exist.
   */
  @Bean
  HttpAdviceKitRestOperations httpAdviceKitRestOperations(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
      ExtensionResponseValidationService extensionResponseValidationService,
      ExtensionHttpClient extensionHttpClient) {
    return new HttpAdviceKitRestOperations(
        objectMapper, extensionResponseValidationService, extensionHttpClient);
  }

  /**
   * The registry gets its HTTP access only through the operations bean above, so replacing that
   * bean changes how the registry calls advice kits.
   */
  @Bean
  HttpAdviceKitRegistry httpAdviceKitRegistry(
      HttpAdviceKitRestOperations httpAdviceKitRestOperations, ApplicationEventPublisher publisher) {
    return new HttpAdviceKitRegistry(httpAdviceKitRestOperations, publisher);
  }
}
