/*
 * Action-needed state of an advice: an assessment query and its description, both required.
 */
package com.altatro.advice.registry;

import jakarta.validation.constraints.NotNull;

public record ActionNeeded(@NotNull String assessmentQuery, @NotNull ActionNeededDescription description) {

}
