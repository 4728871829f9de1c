/*
 * Sends spans to the Altatro platform through OpenTelemetry. The exporter wraps the context's
 * WebClient, and the processor wraps the exporter. Whichever OpenTelemetry bean is created adds
 * that processor to its tracer provider. The two OpenTelemetry beans are chosen by
 * otel.java.global-autoconfigure.enabled, and a value other than true or false matches neither of
 * them.
 */
package com.altatro.otel.configuration;

import com.altatro.otel.service.SpansToAltatroPlatformSpanExporter;
import com.altatro.otel.service.SpansToAltatroPlatformSpanProcessor;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.instrumentation.resources.ContainerResource;
import io.opentelemetry.instrumentation.resources.HostResource;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.semconv.ServiceAttributes;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Active unless altatro.agent.spans.enabled is set to something other than true.
 */
@AutoConfiguration
@ConditionalOnProperty(name = "altatro.agent.spans.enabled", havingValue = "true", matchIfMissing = true)
public class OpenTelemetryConfiguration {

  private static final Logger log = LoggerFactory.getLogger(OpenTelemetryConfiguration.class);

  @Bean
  SpansToAltatroPlatformSpanExporter spansToAltatroPlatformSpanExporter(WebClient webClient) {
    return new SpansToAltatroPlatformSpanExporter(webClient);
  }

  /**
   * One processor instance serves both OpenTelemetry beans below; their conditions never let both
   * be created together.
   */
  @Bean
  SpansToAltatroPlatformSpanProcessor spansToAltatroPlatformSpanProcessor(
      SpansToAltatroPlatformSpanExporter spansToAltatroPlatformSpanExporter) {

    return new SpansToAltatroPlatformSpanProcessor(spansToAltatroPlatformSpanExporter);
  }

  // The OpenTelemetry bean is built by the OpenTelemetry auto-configuration only when
  // `otel.java.global-autoconfigure.enabled` is set to true
  // (e.g. via env variable `OTEL_JAVA_GLOBAL_AUTOCONFIGURE_ENABLED=true`).
  //
  // Otherwise the manual configuration is used.
  @Bean
  @ConditionalOnProperty(name = "otel.java.global-autoconfigure.enabled", havingValue = "true")
  OpenTelemetry openTelemetryThroughAutoConfig(
      SpansToAltatroPlatformSpanProcessor spansToAltatroPlatformSpanProcessor
      ) {

    log.info("Will start with OpenTelemetry auto-configuration enabled.");

    // Keeps any propagators the user configured and only adds the Altatro span processor.
    return AutoConfiguredOpenTelemetrySdk.builder()
        .addTracerProviderCustomizer((builder, props) -> builder.addSpanProcessor(spansToAltatroPlatformSpanProcessor))
        .addPropagatorCustomizer((propagator, config) -> {
          // Warns only when otel.propagators is set and lacks the substring baggage, e.g.
          // 'tracecontext' warns but 'tracecontext,baggage' does not; a blank or missing value is
          // not checked. The propagator is returned unchanged either way.
          String propagators = config.getString("otel.propagators");
          if (StringUtils.isNotBlank(propagators) && !propagators.contains("baggage")) {
            log.warn("OpenTelemetry W3C baggage propagator is not configured. This may cause distributed tracing correlation issues between Altatro platform and agents.");
          }
          return propagator;
        })
        .build()
        .getOpenTelemetrySdk();
  }

  @Bean
  @ConditionalOnProperty(name = "otel.java.global-autoconfigure.enabled", havingValue = "false", matchIfMissing = true)
  OpenTelemetry openTelemetryWithoutAutoConfig(
      SpansToAltatroPlatformSpanProcessor spansToAltatroPlatformSpanProcessor
  ) {
    log.info("Will start with manual OpenTelemetry configuration.");
    // On merge the later resource wins conflicting keys, so service.name ends up as altatro-agent
    // and replaces any default value.
    Resource resource = Resource.getDefault()
        .merge(HostResource.get())
        .merge(ContainerResource.get())
        .merge(Resource.create(Attributes.of(ServiceAttributes.SERVICE_NAME, "altatro-agent")));

    SdkTracerProvider sdkTracerProvider = SdkTracerProvider.builder()
        .addSpanProcessor(spansToAltatroPlatformSpanProcessor)
        .setResource(resource)
        .build();

    // Propagators are fixed here to W3C trace context plus baggage, so this path always sends the
    // baggage that the autoconfigured path only warns about.
    return OpenTelemetrySdk.builder()
        .setTracerProvider(sdkTracerProvider)
        .setPropagators(ContextPropagators.create(TextMapPropagator.composite(W3CTraceContextPropagator.getInstance(), W3CBaggagePropagator.getInstance())))
        .build();
  }
}
