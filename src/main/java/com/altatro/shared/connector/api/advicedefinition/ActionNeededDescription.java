/*
 * Summary, motivation and instruction texts for an advice needing action.
 */
package com.altatro.shared.connector.api.advicedefinition;

public record ActionNeededDescription(String summary, String motivation, String instruction) {}
