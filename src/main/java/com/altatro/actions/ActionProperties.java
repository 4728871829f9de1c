/*
 * Spring Boot configuration bound under the prefix altatro.agent.actions: a set of extension HTTP
 * endpoints plus a nested group of stop settings.
 */
package com.altatro.actions;

import com.altatro.extensions.common.model.PropertyBasedHttpEndpointRef;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@Data
@ConfigurationProperties("altatro.agent.actions")
public class ActionProperties {
  private final static Logger log = LoggerFactory.getLogger(ActionProperties.class);

  @NestedConfigurationProperty
  private final Set<PropertyBasedHttpEndpointRef> extensions = new HashSet<>();

  private final Stop stop = new Stop();

  @Data
  public static class Stop {
    /**
     * Defaults of one second and five apply unless the altatro.agent.actions.stop properties set
     * other values.
     */
    private Duration retryBackoff = Duration.ofSeconds(1);
    private int maxRetries = 5;
  }
}
