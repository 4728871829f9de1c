/*
 * Common contract for HTTP endpoints, with Jackson picking the root or child implementation from
 * which properties appear in the JSON. Root endpoints are built by createRoot from strings. Any
 * endpoint yields children through resolve, whose overloads either convert a method name or reuse
 * the current method before delegating to the abstract resolve(HttpMethod, String).
 */
package com.altatro.extensions.common.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.lang.Nullable;

/**
 * Reference to an HTTP endpoint.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
	@JsonSubTypes.Type(RootHttpEndpointRef.class),
	@JsonSubTypes.Type(ChildrenHttpEndpointRef.class),
})
public interface HttpEndpointRef {

	HttpEndpointRef resolve(HttpMethod method, String path);

	default HttpEndpointRef resolve(String path) {
		return resolve(getMethod(), path);
	}

	default HttpEndpointRef resolve(String method, String path) {
		return resolve(toMethod(method), path);
	}

	HttpMethod getMethod();

	URI getUrl();

	Map<Integer, String> getAdditionalPorts();

	Set<String> getIps();

	UsernameAndPassword getBasic();

	Path getUnixSocket();

	static HttpEndpointRef createRoot(String method, final String url) {
		// Credentials, additional ports, IPs and unix socket are all left null.
		return createRoot(method, url, null, null, null, null);
	}

	static HttpEndpointRef createRoot(String method,
																		final String url,
																		@Nullable final UsernameAndPassword basic,
																		final Map<Integer, String> additionalPorts,
																		final Set<String> ips,
																		final @Nullable Path unixSocket) {
		return new RootHttpEndpointRef(
			toMethod(method),
			URI.create(url),
			basic,
			additionalPorts,
			ips,
			unixSocket);
	}

	private static HttpMethod toMethod(final String method) {
		// A null or empty name yields a null method rather than an error; other names are
		// upper-cased in the root locale, so "post" gives POST.
		return StringUtils.isNotEmpty(method) ? HttpMethod.valueOf(method.toUpperCase(Locale.ROOT)) : null;
	}
}
