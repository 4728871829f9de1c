package com.altatro.shared.connector.api.common;

/**
 * Singular and plural form of a label.
 */
public record PluralLabel(String one, String other) {}
