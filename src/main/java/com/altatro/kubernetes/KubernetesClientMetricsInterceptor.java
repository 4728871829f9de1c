/*
 * Records Kubernetes API traffic made through OkHttp as Micrometer meters named k8s.api.call. As
 * an interceptor it times each request that gets a response, tagged by method, normalized path and
 * status code. As an event listener it counts calls that fail outright, tagged with status
 * CALL_FAILED. Paths are normalized so namespace names collapse to '*', which keeps the number of
 * distinct uri tags small.
 */
package com.altatro.kubernetes;

import com.altatro.common.Uptime;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.RegExUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesClientMetricsInterceptor extends EventListener implements Interceptor {
  private static final Logger log =
      LoggerFactory.getLogger(KubernetesClientMetricsInterceptor.class);

  private final MeterRegistry meterRegistry;
  /**
   * Insertion-ordered, so the replacements run in the order they are added; each lazy '.*?' stops
   * at the first following /pods or /services.
   */
  private final Map<Pattern, String> patterns;

  public KubernetesClientMetricsInterceptor(final MeterRegistry meterRegistry) {
    this.meterRegistry = meterRegistry;
    patterns = new LinkedHashMap<>();
    patterns.put(
        Pattern.compile("/api/v1/namespaces/.*?/pods"), "/api/v1/namespaces/*/pods");
    patterns.put(
        Pattern.compile("/api/v1/namespaces/.*?/services"), "/api/v1/namespaces/*/services");
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Uptime start = Uptime.now();
    log.trace("Sending request {} {}", request.method(), request.url());
    Response response = chain.proceed(request);
    // Reached only when proceed returns; an IOException from it skips this timer and propagates,
    // and such calls are counted in callFailed instead.
    meterRegistry.timer("k8s.api.call", Tags.of("method", request.method(), "uri", getPath(request.url().encodedPath()), "status", Objects.toString(response.code()))).record(start.untilNow());
    return response;
  }

  @Override
  public void callFailed(Call call, IOException ioe) {
    meterRegistry.counter("k8s.api.call", Tags.of("method", call.request().method(), "uri", getPath(call.request().url().encodedPath()), "status", "CALL_FAILED")).increment();
  }

  protected String getPath(final String rawPath) {
    String result = rawPath;
    for (final var entry : patterns.entrySet()) {
      result = RegExUtils.replaceAll(result, entry.getKey(), entry.getValue());
    }
    return result;
  }
}
