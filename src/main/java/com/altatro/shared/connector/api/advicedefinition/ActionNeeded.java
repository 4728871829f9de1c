/*
 * Action-needed advice state: an assessment query plus its description texts.
 */
package com.altatro.shared.connector.api.advicedefinition;

public record ActionNeeded(String assessmentQuery, ActionNeededDescription description) {}
