/*
 * Root endpoint that Spring Boot binds from configuration properties through its constructor. The
 * method defaults to GET when it is not configured. The URL string is parsed with URI.create, so a
 * malformed value throws IllegalArgumentException during binding.
 */
package com.altatro.extensions.common.model;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.context.properties.bind.ConstructorBinding;
import org.springframework.boot.context.properties.bind.DefaultValue;
import org.springframework.http.HttpMethod;

public class PropertyBasedHttpEndpointRef extends RootHttpEndpointRef {
  @ConstructorBinding
  public PropertyBasedHttpEndpointRef(
    @DefaultValue("GET") final HttpMethod method,
    final String url,
    final UsernameAndPassword basic,
    final Map<Integer, String> additionalPorts,
    final Set<String> ips,
    final Path unixSocket) {
    super(
        method,
        URI.create(url),
        basic,
        additionalPorts,
        ips,
        unixSocket);
  }
}
