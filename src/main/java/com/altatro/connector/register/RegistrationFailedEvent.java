/*
 * Empty marker event published whenever a registration attempt fails or throws.
 */
package com.altatro.connector.register;

public record RegistrationFailedEvent() {}
