/*
 * Jackson serializer that writes an HttpMethod as its string form, such as "GET".
 */
package com.altatro.extensions.common.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.springframework.http.HttpMethod;

public class HttpMethodSerializer extends JsonSerializer<HttpMethod> {
	@Override
	public void serialize(HttpMethod m, JsonGenerator gen, SerializerProvider serializerProvider) throws IOException {
		gen.writeString(m.toString());
	}
}
