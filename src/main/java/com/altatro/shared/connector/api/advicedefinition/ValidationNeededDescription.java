/*
 * Summary text for the validation-needed state of an advice.
 */
package com.altatro.shared.connector.api.advicedefinition;

public record ValidationNeededDescription(String summary) {}
