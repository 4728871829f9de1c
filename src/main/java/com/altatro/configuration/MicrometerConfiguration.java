package com.altatro.configuration;

import org.springframework.context.annotation.Configuration;

/**
 * Metrics come from Boot's Micrometer auto-configuration; nothing is added here.
 */
@Configuration(proxyBeanMethods = false)
public class MicrometerConfiguration {}
