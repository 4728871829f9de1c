/*
 * Implemented advice state, carrying only its description texts.
 */
package com.altatro.shared.connector.api.advicedefinition;

public record Implemented(ImplementedDescription description) {}
