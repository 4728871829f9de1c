/*
 * Summary text for the implemented state of an advice.
 */
package com.altatro.shared.connector.api.advicedefinition;

public record ImplementedDescription(String summary) {}
