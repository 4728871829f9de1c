/*
 * Registers one KubernetesUtil as a Spring bean with the meter registry and agent properties; its
 * own lifecycle hooks then decide whether a client is built.
 */
package com.altatro.kubernetes;

import com.altatro.configuration.AgentProperties;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class KubernetesClientConfiguration {
  @Bean
  public KubernetesUtil kubernetesUtil(
      MeterRegistry meterRegistry, AgentProperties agentProperties) {
    return new KubernetesUtil(meterRegistry, agentProperties);
  }
}
