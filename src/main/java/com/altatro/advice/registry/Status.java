/*
 * Groups the three advice states; all three must be present to pass validation.
 */
package com.altatro.advice.registry;

import jakarta.validation.constraints.NotNull;

public record Status(
        @NotNull ActionNeeded actionNeeded,
        @NotNull ValidationNeeded validationNeeded,
        @NotNull Implemented implemented) {
}
