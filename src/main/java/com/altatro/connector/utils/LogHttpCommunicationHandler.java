/*
 * Logs HTTP traffic at trace level on a single logger: outbound requests and bodies in write,
 * inbound responses and body chunks in channelRead. The handler holds no state, so the one shared
 * INSTANCE can sit in many pipelines. Every message is passed on unchanged whether or not it was
 * logged, and bodies are decoded with the platform default charset.
 */
package com.altatro.connector.utils;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class LogHttpCommunicationHandler extends ChannelDuplexHandler {
	public static final ChannelHandler INSTANCE = new LogHttpCommunicationHandler();
	private static final Logger log = LoggerFactory.getLogger("com.altatro.communication.HTTP");

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if (log.isTraceEnabled()) {
			// The checks run from the most specific type down, because a full request is also an
			// HttpRequest and a FullHttpMessage; checking HttpRequest first would lose the body
			// line.
			if (msg instanceof FullHttpRequest) {
				FullHttpRequest request = (FullHttpRequest) msg;
				log.trace("Request {} {} {}\n{}", request.method(), request.uri(), request.headers(), request.content().toString(Charset.defaultCharset()));
			} else if (msg instanceof HttpRequest) {
				HttpRequest request = (HttpRequest) msg;
				log.trace("Request {} {} {}", request.method(), request.uri(), request.headers());
			} else if (msg instanceof FullHttpMessage) {
				log.trace("Request body\n{}", ((FullHttpMessage) msg).content().toString(Charset.defaultCharset()));
			}
		}
		super.write(ctx, msg, promise);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (log.isTraceEnabled()) {
			// Same specific-first order as in write: a full response is also an HttpResponse.
			if (msg instanceof FullHttpResponse) {
				FullHttpResponse response = (FullHttpResponse) msg;
				log.trace("Response {} {}\n{}", response.status().code(), response.headers(), response.content().toString(Charset.defaultCharset()));
			} else if (msg instanceof HttpResponse) {
				HttpResponse response = (HttpResponse) msg;
				log.trace("Response {} {}", response.status().code(), response.headers());
			} else if (!(msg instanceof LastHttpContent) || ((LastHttpContent) msg).content().isReadable()) {
				if (msg instanceof HttpContent) {
					log.trace("Response body\n{}", ((HttpContent) msg).content().toString(Charset.defaultCharset()));
				}
			}
		}
		super.channelRead(ctx, msg);
	}
}
