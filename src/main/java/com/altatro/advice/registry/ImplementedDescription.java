/*
 * Description for the implemented state, whose summary is required.
 */
package com.altatro.advice.registry;

import jakarta.validation.constraints.NotNull;

public record ImplementedDescription(@NotNull String summary) {
}
