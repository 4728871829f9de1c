package com.altatro.configuration;

import org.springframework.context.annotation.Configuration;

/**
 * Boot's reactive security auto-configurations are excluded and no SecurityWebFilterChain is
 * declared, so WebFlux security stays off: the agent endpoints (actuator, /files, /extensions and
 * the metadata handlers) are served without authentication or CSRF checks.
 */
@Configuration(proxyBeanMethods = false)
public class SecurityConfiguration {}
