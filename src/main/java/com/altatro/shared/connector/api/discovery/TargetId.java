package com.altatro.shared.connector.api.discovery;

/**
 * Identifies a target by type and name.
 */
public record TargetId(String type, String name) {}
