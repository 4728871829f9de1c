/*
 * Controls logback logger levels at run time and streams the agent's log to the platform.
 * setLogLevel changes or resets levels, records each changed logger in configuredLoggers and arms
 * a ten-minute virtual thread that calls resetAllConfiguredLoggers, while getLogLevel reports the
 * current levels. The level methods are synchronized on the instance, so the timer thread and
 * callers never interleave changes to the shared map. submitLogToPlatform opens a connection and
 * sends getLogs, which replays the lines the memory appender holds and then tails new ones.
 */
package com.altatro.connector.agent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.altatro.connector.log.MemoryAppender;
import com.altatro.connector.rsocket.PlatformRSocketRequester;
import com.altatro.connector.utils.RsocketCommunicationWrapper;

import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;

@Slf4j
public class AgentLogService {

    private static final String LOGGER_COM_ALTATRO = "com.altatro";

    /**
     * Holds the buffered log lines and, while an upload runs, the sink that receives new events;
     * every upload shares this one appender.
     */
    private final MemoryAppender memoryAppender;
    private final PlatformRSocketRequester.Builder requesterBuilder;
    /**
     * Logger name to the level text it was last set to; only loggers listed here are restored by a
     * reset, and getLogLevel lists them after com.altatro.
     */
    private final Map<String, String> configuredLoggers = new HashMap<>();
    private Level initialLogLevel;
    private boolean initialLogLevelCaptured;
    private final LoggerContext loggerContext;
    private Thread resetTask;

    public AgentLogService(PlatformRSocketRequester.Builder requesterBuilder) {
        this(requesterBuilder, getOrCreateMemoryAppender());
    }

    AgentLogService(
            PlatformRSocketRequester.Builder requesterBuilder,
            MemoryAppender memoryAppender) {
        this.memoryAppender = memoryAppender;
        this.requesterBuilder = requesterBuilder;
        // The cast needs logback as the SLF4J backend; any other binding throws ClassCastException
        // here.
        this.loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    /**
     * Reuses the root logger's appender named MEMORY; if there is none, creates one, attaches it
     * to the root and starts it, since a logback appender ignores events until started.
     */
    private static MemoryAppender getOrCreateMemoryAppender() {
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        MemoryAppender memoryAppender = (MemoryAppender) root.getAppender("MEMORY");
        if (memoryAppender == null) {
            log.warn("No memory appender found. Will create one.");
            memoryAppender = new MemoryAppender((LoggerContext) LoggerFactory.getILoggerFactory());
            root.addAppender(memoryAppender);
            memoryAppender.start();
        }
        return memoryAppender;
    }

    public synchronized void setLogLevel(String logger, String level) {
        ch.qos.logback.classic.Logger altatroLogger = this.loggerContext.getLogger(LOGGER_COM_ALTATRO);
        // The com.altatro level is captured only once, before the first change. Every reset
        // restores this value, even for loggers whose own level differed. It may be null, which
        // means the logger inherits its level.
        if (!this.initialLogLevelCaptured) {
            this.initialLogLevel = altatroLogger.getLevel();
            this.initialLogLevelCaptured = true;
        }

        // An empty level means reset. For com.altatro this resets every configured logger; for
        // any other name it resets only that logger.
        if (StringUtils.isEmpty(level)) {
            // Only loggers in configuredLoggers are restored here; com.altatro itself changes only
            // if it was set through this method before.
            if (logger.equals(LOGGER_COM_ALTATRO)) {
                resetAllConfiguredLoggers();
            } else {
                log.info("Reset logger {} to {}", logger, this.initialLogLevel);
                this.loggerContext.getLogger(logger).setLevel(this.initialLogLevel);
                this.configuredLoggers.remove(logger);
            }
        } else {
            log.info("Set logger {} to {}", logger, level);
            // Logback's Level.toLevel maps text it does not recognise to DEBUG; the raw text is
            // stored, while getLogLevel reads the real level back.
            this.loggerContext.getLogger(logger).setLevel(Level.toLevel(level));
            this.configuredLoggers.put(logger, level);
            // reset all configured loggers to the initial level after 10 min
            if (this.resetTask != null) {
                this.resetTask.interrupt();
            }
            this.resetTask = Thread.ofVirtual().name("log-service").start(
                    () -> {
                        try {
                            Thread.sleep(Duration.ofMinutes(10));
                            resetAllConfiguredLoggers();
                            resetTask = null;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            log.trace("Reset loggers task interrupted", e);
                        }
                    }
            );
        }
    }

    /**
     * Synchronized so the timer thread waits for a running setLogLevel; the lock is reentrant, so
     * setLogLevel can call it directly. Clearing the map makes a second reset do nothing.
     */
    private synchronized void resetAllConfiguredLoggers() {
        this.configuredLoggers.forEach((confLogger, confLevel) -> {
            log.info("Reset logger %s to %s" .formatted(confLogger, this.initialLogLevel));
            this.loggerContext.getLogger(confLogger).setLevel(this.initialLogLevel);
        });
        this.configuredLoggers.clear();
    }

    /**
     * Returns "name=LEVEL" lines with com.altatro always first. It is filtered out of the others
     * so it appears only once. Returns null if reading fails.
     */
    public synchronized String getLogLevel() {
        try {
            ch.qos.logback.classic.Logger altatroLogger = this.loggerContext.getLogger(LOGGER_COM_ALTATRO);
            // getLevel never yields null, so each line names a concrete level, e.g.
            // com.altatro=INFO then com.altatro.x=DEBUG; the others follow HashMap order, not the
            // order they were set.
            String globalLogger = LOGGER_COM_ALTATRO + "=" + getLevel(altatroLogger).toString();
            String otherLoggers = this.configuredLoggers.keySet().stream()
                    .filter(logger -> !logger.equals(LOGGER_COM_ALTATRO))
                    .map(logger -> logger + "=" + getLevel(this.loggerContext.getLogger(logger)).toString())
                    .collect(Collectors.joining("\n"));
            if (StringUtils.isEmpty(otherLoggers)) {
                return globalLogger;
            }
            return globalLogger + "\n" + otherLoggers;
        } catch (Exception e) {
            log.warn("Could not read logging configuration", e);
            return null;
        }
    }

    /**
     * Falls back to the inherited effective level when the logger has none of its own.
     */
    private Level getLevel(ch.qos.logback.classic.Logger logger) {
        Level level = logger.getLevel();
        if (level == null) {
            level = logger.getEffectiveLevel();
        }
        return level;
    }

    /**
     * Opens a new connection per request. The requester is disposed on error, on completion and
     * when the returned Disposable cancels the upload.
     */
    public Disposable submitLogToPlatform(UUID agentId, URI logRequest) {

        log.trace("Submitting agent log to {}", logRequest);

        // Each call connects anew with the agent id and the given URI; the requester is not
        // stored, so only the callbacks below release it.
        PlatformRSocketRequester requester = requesterBuilder.connect(logRequest, agentId);
        return requester.route("log")
                .data(getLogs())
                .retrieveFlux(Void.class)
                .doOnCancel(requester::dispose)
                .subscribe(null,
                        RsocketCommunicationWrapper.wrapThrowable(ex -> {
                            log.warn("Unexpected Error sending log to platform", ex);
                            requester.dispose();
                        }, "log"),
                        requester::dispose);
    }

    private Flux<String> getLogs() {
        // The buffered lines come first, then live events. The live part registers its sink on the
        // shared appender on subscription and clears it on dispose. take ends the live tail after
        // ten minutes, the flux completes and submitLogToPlatform disposes the requester.
        Flux<String> flux = Flux.fromIterable(this.memoryAppender.getLogs())
                .concatWith(Flux.create((FluxSink<String> eventSink) -> {
                    this.memoryAppender.setSink(eventSink);
                    eventSink.onDispose(() -> this.memoryAppender.setSink(null));
                }).take(Duration.ofMinutes(10)));

        return RsocketCommunicationWrapper.wrapOutgoing(flux, payload -> null, "log", "log");
    }
}
