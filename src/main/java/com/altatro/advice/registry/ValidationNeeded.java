/*
 * Validation-needed state: a required description plus an unconstrained, possibly null set of
 * validations.
 */
package com.altatro.advice.registry;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

public record ValidationNeeded(
        @NotNull ValidationNeededDescription description,
        Set<Validation> validation) {
}
