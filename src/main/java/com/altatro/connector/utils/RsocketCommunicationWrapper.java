/*
 * Counts RSocket messages per route pattern in a meter registry and, at trace level, logs their
 * content. wrapOutgoing and wrapIngoing attach a side effect to each element of a Mono or Flux
 * without changing the stream, and wrapThrowable wraps an error callback the same way. The
 * registry and object mapper are static and set by init, which must run before any wrapped stream
 * emits, because the counters read the registry at that moment.
 */
package com.altatro.connector.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.function.Consumer;
import java.util.function.Function;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class RsocketCommunicationWrapper {
	private static final Logger log = LoggerFactory.getLogger("com.altatro.communication.RSocket");
	private static ObjectMapper objectMapper;
	private static MeterRegistry meterRegistry;

	private RsocketCommunicationWrapper() {}

	public static void init(ObjectMapper om, MeterRegistry mr) {
		objectMapper = om;
		meterRegistry = mr;
	}

	public static <P, T extends Publisher<P>> T wrapOutgoing(T payload, String route, String routePattern) {
		return wrapOutgoing(payload, RsocketCommunicationWrapper::getString, route, routePattern);
	}

	/**
	 * Only Mono and Flux are decorated; any other Publisher is returned as given, and its messages
	 * are neither counted nor logged. The cast back to T holds because doOnNext keeps the Mono or
	 * Flux type.
	 */
	public static <P, T extends Publisher<P>> T wrapOutgoing(T payload, Function<P, String> payloadTransformer, String route, String routePattern) {
		if (payload instanceof Mono) {
			return (T) ((Mono<P>) payload).doOnNext((p) -> wrapOutgoingMessage(p, payloadTransformer, route, routePattern));
		} else if (payload instanceof Flux) {
			return (T) ((Flux<P>) payload).doOnNext((p) -> wrapOutgoingMessage(p, payloadTransformer, route, routePattern));
		} else {
			return payload;
		}
	}

	private static <P> void wrapOutgoingMessage(P payload, Function<P, String> payloadTransformer, String route, String routePattern) {
		// The counter is tagged with the pattern, not the concrete route, so all routes matching
		// one pattern share a counter. The transformer runs only when tracing is on, and a null
		// result suppresses the log line.
		meterRegistry.counter("rsocket.outgoing.count", "route", routePattern).increment();
		if (log.isTraceEnabled()) {
			String transformedPayload = payloadTransformer.apply(payload);
			if (transformedPayload != null) {
				log.trace("Data sent to {}\n{}", route, transformedPayload);
			}
		}
	}

	public static <P, T extends Publisher<P>> T wrapIngoing(T payload, String route, String routePattern) {
		if (payload instanceof Mono) {
			return (T) ((Mono<P>) payload).doOnNext((p) -> wrapIncomingMessage(p, route, routePattern));
		} else if (payload instanceof Flux) {
			return (T) ((Flux<P>) payload).doOnNext((p) -> wrapIncomingMessage(p, route, routePattern));
		} else {
			return payload;
		}
	}

	private static void wrapIncomingMessage(Object payload, String route, String routePattern) {
		meterRegistry.counter("rsocket.ingoing.count", "route", routePattern).increment();
		if (log.isTraceEnabled()) {
			log.trace("Data from {}\n{}", route, getString(payload));
		}
	}

	public static Consumer<? super Throwable> wrapThrowable(Consumer<? super Throwable> errorConsumer, String routePattern) {
		// Counts each error the returned consumer gets.
		return ex -> {
			meterRegistry.counter("rsocket.error", "route", routePattern).increment();
			errorConsumer.accept(ex);
		};
	}

	/**
	 * A DataBuffer is summarised by its size, so 42 readable bytes become <binary of 42 bytes> and
	 * the content is not read; objects the mapper cannot serialise fall back to toString.
	 */
	private static String getString(Object payload) {
		String payloadString;
		if (payload instanceof String) {
			payloadString = (String) payload;
		} else if (payload instanceof DataBuffer) {
			DataBuffer payloadBuffer = (DataBuffer) payload;
			payloadString = "<binary of " + payloadBuffer.readableByteCount() + " bytes>";
		} else {
			try {
				payloadString = objectMapper.writeValueAsString(payload);
			} catch (JsonProcessingException e) {
				payloadString = payload.toString();
			}
		}
		return payloadString;
	}
}
