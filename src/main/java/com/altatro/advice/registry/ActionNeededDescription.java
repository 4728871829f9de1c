/*
 * Text for the action-needed state; summary, motivation and instruction are all required.
 */
package com.altatro.advice.registry;

import jakarta.validation.constraints.NotNull;

public record ActionNeededDescription(@NotNull String summary, @NotNull String motivation, @NotNull String instruction) {
}
