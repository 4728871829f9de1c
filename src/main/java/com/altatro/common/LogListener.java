/*
 * Receives log messages; implementations supply only the five-argument method, and the defaults
 * fill in the level and the fields.
 */
package com.altatro.common;

import java.time.Instant;
import java.util.Map;

public interface LogListener {
    LogListener NOOP = (type, timestamp, level, message, fields) -> {};

    default void infoMessage(String type, Instant instant, String message) {
        message(type, instant, "INFO", message);
    }

    default void errorMessage(String type, Instant instant, String message) {
        message(type, instant, "ERROR", message);
    }

    /**
     * Passes null for fields, so implementations receive a null field map from every shorter call.
     */
    default void message(String type, Instant timestamp, String level, String message) {
        message(type, timestamp, level, message, null);
    }

    void message(String type, Instant timestamp, String level, String message, Map<String, String> fields);
}
