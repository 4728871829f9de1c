/*
 * Jackson deserializer that turns a JSON text value into a Spring HttpMethod, normalizing case and
 * surrounding whitespace before the lookup.
 */
package com.altatro.extensions.common.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

public class HttpMethodDeserializer extends JsonDeserializer<HttpMethod> {
	@Override
	public HttpMethod deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		// Counterpart of HttpMethodSerializer; "post" and "POST" both read as POST, blank as null.
		String text = parser.getValueAsString();
		// Trimming before upper-casing lets padded input such as " get " resolve to GET, and
		// Locale.ROOT keeps the case mapping independent of the default locale.
		return StringUtils.isBlank(text) ? null : HttpMethod.valueOf(text.trim().toUpperCase(Locale.ROOT));
	}
}
