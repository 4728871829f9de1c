/*
 * Result of one registration attempt: success, the filtered platform response, whether the held
 * agent id changed, and whether more commands are pending.
 */
package com.altatro.connector.register;

import com.altatro.shared.connector.api.register.RegistrationResponseV2;

import java.util.UUID;

public record RegistrationOutcome(
    boolean success,
    RegistrationResponseV2 registration,
    boolean registrationChanged,
    boolean pendingCommands) {

  public static RegistrationOutcome success(final RegistrationResponseV2 response, final boolean registrationChanged, final boolean pendingCommands) {
    return new RegistrationOutcome(true, response, registrationChanged, pendingCommands);
  }

  public static RegistrationOutcome failed(boolean registrationChanged) {
    // A failed outcome has no response, so getAgentId returns null and pendingCommands is false.
    return new RegistrationOutcome(false, null, registrationChanged, false);
  }

  public UUID getAgentId() {
    return registration != null ? registration.getAgentId() : null;
  }
}
