/*
 * An immutable, non-final absolute HTTP endpoint that carries the HTTP method and, optionally,
 * basic credentials, a unix socket, and extra port and IP data. It acts as the root from which
 * resolve builds child endpoint references, each holding this instance as its parent.
 */
package com.altatro.extensions.common.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.springframework.http.HttpMethod;
import org.springframework.lang.Nullable;

@Value
@NonFinal
class RootHttpEndpointRef implements HttpEndpointRef {
    HttpMethod method;
    URI url;

    Map<Integer, String> additionalPorts;
    Set<String> ips;

    @Nullable
    UsernameAndPassword basic;

    @Nullable
    Path unixSocket;

    @JsonCreator
    RootHttpEndpointRef(HttpMethod method, URI url, @Nullable UsernameAndPassword basic, Map<Integer, String> additionalPorts, Set<String> ips, @Nullable Path unixSocket) {
        // A null port map or IP set becomes an empty immutable collection, so these getters never
        // return null; this happens before the URL check.
        this.additionalPorts = additionalPorts == null ? Map.of() : additionalPorts;
        this.ips = ips == null ? Set.of() : ips;
        // A relative URL is rejected; a null url fails here too, with a NullPointerException.
        if (!url.isAbsolute()) {
            throw new IllegalArgumentException("URL must be absolute");
        }
        this.method = method;
        this.url = url;
        this.basic = basic;
        this.unixSocket = unixSocket;
    }

    @Override
    public HttpEndpointRef resolve(HttpMethod method, String path) {
        return new ChildrenHttpEndpointRef(this, method, path);
    }

    @Override
    public String toString() {
        if (unixSocket != null) {
            return method + " unix://" + unixSocket + "|" + url;
        }
        return method + " " + url;
    }
}
