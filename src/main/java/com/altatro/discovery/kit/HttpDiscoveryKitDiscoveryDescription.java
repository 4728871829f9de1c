/*
 * Immutable value for one discovery: an id, an interval and the discover endpoint. Lombok
 * generates equals and hashCode, and @ConstructorProperties names the constructor parameters for
 * binding.
 */
package com.altatro.discovery.kit;

import com.altatro.extensions.common.model.HttpEndpointRef;

import java.beans.ConstructorProperties;
import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"id", "interval", "discover"}))
public class HttpDiscoveryKitDiscoveryDescription {

    String id;

    Duration interval;

    HttpEndpointRef discover;
}
