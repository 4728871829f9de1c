package com.altatro.extensions.common.model;

import java.net.URI;
import java.util.Locale;

/**
 * Identifies an extension by the scheme, host and port of any of its endpoint URLs, so every
 * endpoint of one extension yields the same id, e.g. "http://10.0.0.7:8080".
 */
public final class ExtensionIds {
	private ExtensionIds() {
	}

	public static String getExtensionId(URI url) {
		// A URL without a scheme is taken as http.
		String scheme = url.getScheme() != null ? url.getScheme().toLowerCase(Locale.ROOT) : "http";
		// When URI parses no host, the raw authority is used without lowercasing.
		String host = url.getHost() != null ? url.getHost().toLowerCase(Locale.ROOT) : url.getRawAuthority();
		return url.getPort() == -1 ? scheme + "://" + host : scheme + "://" + host + ":" + url.getPort();
	}
}
