/*
 * Holds configuration properties; Lombok @Data generates the accessors, and for the final set only
 * a getter.
 */
package com.altatro.discovery;

import com.altatro.extensions.common.model.PropertyBasedHttpEndpointRef;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Binds extension endpoints configured under "altatro.agent.discoveries.extensions".
 */
@ConfigurationProperties(prefix = "altatro.agent.discoveries")
@Data
public class DiscoveryProperties {

    /**
     * The set is final and created up front, so binding adds entries to this HashSet rather than
     * replacing it; duplicates collapse by PropertyBasedHttpEndpointRef equality.
     */
    @NestedConfigurationProperty
    private final Set<PropertyBasedHttpEndpointRef> extensions = new HashSet<>();

}
