/*
 * Spring Boot auto-configuration that registers shared extension beans: a response validator, the
 * HTTP client used to call extensions, and a registration controller. Each bean is built straight
 * from beans already in the context, and ExtensionKitProperties binding is turned on here so the
 * client gets its configured settings.
 */
package com.altatro.extensions.common.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionRegistrationController;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;
import com.altatro.extensions.registration.service.repository.ExtensionRegistrationRepository;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentelemetry.api.OpenTelemetry;

import jakarta.validation.Validator;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@EnableConfigurationProperties(ExtensionKitProperties.class)
public class ExtensionKitCommonsConfiguration {

	/**
	 * Requires a jakarta Validator bean in the context; it is passed in as is.
	 */
	@Bean
	ExtensionResponseValidationService extensionResponseValidationService(
		Validator validator
	) {
		return new ExtensionResponseValidationService(validator);
	}
	/**
	 * The ObjectMapper is taken by qualifier, so a bean named altatroObjectMapper must exist;
	 * otherwise context startup fails. The bean name here is capitalized, unlike the others, so it
	 * must be referenced by that exact name.
	 */
	@Bean
	ExtensionHttpClient ExtensionHttpClient(
		@Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
		OpenTelemetry openTelemetry,
		ExtensionKitProperties extensionKit,
		RestTemplateBuilder builder,
		MeterRegistry meterRegistry
	) {
		// Arguments go in the constructor's order: mapper, telemetry, properties, builder, then
		// meter registry.
		return new ExtensionHttpClient(objectMapper, openTelemetry, extensionKit, builder, meterRegistry);
	}
	/**
	 * Startup fails if no ExtensionRegistrationRepository bean is present, since the controller is
	 * built from it.
	 */
	@Bean
	ExtensionRegistrationController extensionRegistrationController(
		ExtensionRegistrationRepository extensionRegistrationRepository
	) {
		return new ExtensionRegistrationController(
			extensionRegistrationRepository
		);
	}


}
