/*
 * Validation-needed advice state: description plus a set of validation steps.
 */
package com.altatro.shared.connector.api.advicedefinition;

import java.util.Set;

public record ValidationNeeded(
    ValidationNeededDescription description, Set<Validation> validation) {}
