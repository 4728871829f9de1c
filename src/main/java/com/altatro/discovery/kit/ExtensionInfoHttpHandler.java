/*
 * Serves GET /extension/connections, which turns each endpoint reference held by the rest
 * operations into a method, a URL and a flag for basic auth.
 */
package com.altatro.discovery.kit;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/extension")
public class ExtensionInfoHttpHandler {
    private final HttpDiscoveryKitRestOperations restOperations;

    public ExtensionInfoHttpHandler(HttpDiscoveryKitRestOperations restOperations) {
        this.restOperations = restOperations;
    }

    @GetMapping("/connections")
    public Collection<Connection> getConnections() {
        return restOperations.getHttpEndpointRefs()
                .stream().map(httpEndpointRef ->
                        {
                            // An endpoint without a method is reported as GET, so a Connection's
                            // method is never null.
                            var method = "GET";
                            if (httpEndpointRef.getMethod() != null) {
                                method = httpEndpointRef.getMethod().toString();
                            }
                            // auth only reports whether basic credentials are set; their values
                            // are not included in the response.
                            return new Connection(method,
                                    httpEndpointRef.getUrl().toString(),
                                    httpEndpointRef.getBasic() != null);
                        }
                ).collect(Collectors.toList());
    }

    /**
     * One response item; Jackson writes the record components as method, url and auth.
     */
    public record Connection(String method, String url, boolean auth) {
    }
}
