/*
 * Implemented state of an advice, holding only a required description.
 */
package com.altatro.advice.registry;

import jakarta.validation.constraints.NotNull;

public record Implemented(@NotNull ImplementedDescription description) {
}
