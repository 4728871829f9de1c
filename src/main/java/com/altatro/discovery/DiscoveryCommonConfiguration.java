/*
 * Spring auto-configuration that binds DiscoveryProperties and wires the HTTP discovery kit beans.
 * The rest operations bean is built from the qualified ObjectMapper, the response validation
 * service and the extension HTTP client. The registry and the connections handler both receive
 * that same rest operations bean, so they share one instance.
 */
package com.altatro.discovery;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.discovery.kit.ExtensionInfoHttpHandler;
import com.altatro.discovery.kit.HttpDiscoveryKitRegistry;
import com.altatro.discovery.kit.HttpDiscoveryKitRestOperations;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@EnableConfigurationProperties(DiscoveryProperties.class)
public class DiscoveryCommonConfiguration {

    /**
     * The registry also gets the event publisher, which it uses to announce changes to
     * discoveries, target types, attributes and enrichment rules.
     */
    @Bean
    public HttpDiscoveryKitRegistry httpDiscoveryKitRegistry(HttpDiscoveryKitRestOperations restOperations, ApplicationEventPublisher publisher) {
        return new HttpDiscoveryKitRegistry(restOperations, publisher);
    }

    /**
     * The qualifier picks the ObjectMapper bean named altatroObjectMapper, so injection stays
     * unambiguous when more than one ObjectMapper bean exists.
     */
    @Bean
    public HttpDiscoveryKitRestOperations httpDiscoveryKitRestOperations(
            @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
            ExtensionResponseValidationService extensionResponseValidationService,
            ExtensionHttpClient extensionHttpClient
    ) {
        return new HttpDiscoveryKitRestOperations(objectMapper, extensionResponseValidationService, extensionHttpClient);
    }

    /**
     * Package-private visibility is enough for Spring to call this bean method.
     */
    @Bean
    ExtensionInfoHttpHandler extensionInfoHttpHandler(HttpDiscoveryKitRestOperations restOperations) {
        return new ExtensionInfoHttpHandler(restOperations);
    }

}
