/*
 * Registration settings for an extension, read from JSON with unknown properties ignored. The
 * constructor fills in defaults: null types means every ExtensionType, and a missing URL, scheme
 * or host becomes http and localhost. Equality uses only unixSocket and url, and ordering compares
 * url then unixSocket with nulls last. Configs that differ only in types, ports or IPs therefore
 * count as duplicates in sorted sets.
 */
package com.altatro.extensions.common.model;

import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.web.util.UriComponentsBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
@EqualsAndHashCode(of = {"unixSocket", "url"})
public final class ExtensionConfig implements Comparable<ExtensionConfig> {

	private final Path unixSocket;
	private final URI url;
	private final Set<ExtensionType> types;
	private final Map<Integer, String> additionalPorts;
	private final Set<String> ips;

	@JsonCreator
	public ExtensionConfig(final Path unixSocket,
												 final URI url,
												 final Set<ExtensionType> types,
												 final Map<Integer, String> additionalPorts,
												 final Set<String> ips) {
		this.unixSocket = unixSocket;
		this.types = types == null ? Set.of(ExtensionType.values()) : types;
		this.additionalPorts = additionalPorts;
		this.ips = ips;

		final UriComponentsBuilder uriBuilder = UriComponentsBuilder.newInstance();
		if (url != null) {
			uriBuilder.uri(url);
		}
		if (url == null || url.getScheme() == null) {
			uriBuilder.scheme("http");
		}
		if (url == null || url.getHost() == null) {
			uriBuilder.host("localhost");
		}
		this.url = uriBuilder.build().toUri();
	}

	@Override
	public int compareTo(final ExtensionConfig o) {
		return Comparator.comparing(ExtensionConfig::getUrl, nullsLast(naturalOrder()))
			.thenComparing(ExtensionConfig::getUnixSocket, nullsLast(naturalOrder()))
			.compare(this, o);
	}
}
