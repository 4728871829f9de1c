/*
 * Field-less event record, so every instance is equal and only its type carries meaning.
 */
package com.altatro.extensions.common.model;

public record ExtensionRegistrationUpdateEvent() {}
