/*
 * Description for the validation-needed state, whose summary is required.
 */
package com.altatro.advice.registry;

import jakarta.validation.constraints.NotNull;

public record ValidationNeededDescription(@NotNull String summary) {
}
