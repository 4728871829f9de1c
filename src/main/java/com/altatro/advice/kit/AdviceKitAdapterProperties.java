/*
 * Binds the altatro.agent.advice properties and collects the configured extension HTTP endpoint
 * references into a set, so references that compare equal are kept only once.
 */
package com.altatro.advice.kit;

import com.altatro.extensions.common.model.PropertyBasedHttpEndpointRef;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties("altatro.agent.advice")
@Data
public class AdviceKitAdapterProperties {
  @NestedConfigurationProperty
  private final Set<PropertyBasedHttpEndpointRef> extensions = new HashSet<>();
}
