/*
 * Groups the action-needed, validation-needed and implemented advice states together.
 */
package com.altatro.shared.connector.api.advicedefinition;

public record Status(
    ActionNeeded actionNeeded, ValidationNeeded validationNeeded, Implemented implemented) {}
