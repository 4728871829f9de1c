/*
 * For each outgoing request, starts a client span named from the method and URL, writes the trace
 * context into the request headers and runs the rest of the chain. The outcome is recorded before
 * the span ends. On success that means the status code and, optionally, the response body. On
 * failure it means the exception and error status, plus the code and body for HTTP status
 * exceptions.
 */
package com.altatro.extensions.common.service;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.semconv.HttpAttributes;
import io.opentelemetry.semconv.UrlAttributes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * An interceptor for Open Telemetry to handle adding Http spans and inject trace parents into the
 * outgoing Http headers for the downstream rest template calls. Optionally records request and
 * response bodies as span attributes.
 */
public class OpenTelemetryExtensionRestTemplateInterceptor implements ClientHttpRequestInterceptor {
  private final OpenTelemetry openTelemetry;
  private final Tracer tracer;
  /**
   * When true, request and response bodies are copied into span attributes.
   */
  private final boolean shouldRecordBody;

  public OpenTelemetryExtensionRestTemplateInterceptor(
      OpenTelemetry openTelemetry, String name, boolean shouldRecordBody) {
    this.openTelemetry = openTelemetry;
    this.tracer = openTelemetry.getTracer(name);
    this.shouldRecordBody = shouldRecordBody;
  }

  @Override
  public ClientHttpResponse intercept(
      HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {

    String requestUri = request.getURI().toString();
    String methodName = request.getMethod().name();

    Span span =
        tracer
            .spanBuilder("call_extension__" + methodName + "_" + requestUri)
            .setAttribute(UrlAttributes.URL_FULL, requestUri)
            .setAttribute(HttpAttributes.HTTP_REQUEST_METHOD, methodName)
            .setSpanKind(SpanKind.CLIENT)
            .startSpan();

    // The span is put into a derived context only for injection and is not made current;
    // HttpHeaders::set replaces an existing trace header value rather than adding a second one.
    openTelemetry
        .getPropagators()
        .getTextMapPropagator()
        .inject(Context.current().with(span), request.getHeaders(), HttpHeaders::set);

    if (shouldRecordBody) {
      span.setAttribute("http.request.body", new String(body));
    }

    try {
      ClientHttpResponse result = execution.execute(request, body);
      span.setAttribute(HttpAttributes.HTTP_RESPONSE_STATUS_CODE, result.getStatusCode().value());
      if (shouldRecordBody) {
        // Reading the body consumes the stream, so the response passed on must allow a second read
        // for callers to still get the body.
        span.setAttribute(
            "http.response.body", StreamUtils.copyToString(result.getBody(), StandardCharsets.UTF_8));
      }
      return result;
    } catch (Throwable e) {
      span.recordException(e);
      span.setStatus(StatusCode.ERROR);
      if (e instanceof HttpStatusCodeException exception) {
        span.setAttribute(HttpAttributes.HTTP_RESPONSE_STATUS_CODE, exception.getStatusCode().value());
        if (shouldRecordBody) {
          span.setAttribute("http.response.body", exception.getResponseBodyAsString());
        }
      }
      throw e;
    } finally {
      // Ending the span in finally covers both the return and the rethrow.
      span.end();
    }
  }
}
