/*
 * Published after a successful registration with the response and whether the agent id changed.
 */
package com.altatro.connector.register;

import com.altatro.shared.connector.api.register.RegistrationResponseV2;

import java.util.UUID;

public record RegistrationSuccessEvent(RegistrationResponseV2 registration, boolean changed) {
  public UUID getAgentId() {
    return registration().getAgentId();
  }
}
