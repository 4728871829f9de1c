/*
 * Immutable context carried with a prepare request: experiment and execution identifiers with
 * their URIs, the restricted endpoints, and optional account ID and process ID.
 */
package com.altatro.actions.kit.apimodel;

import java.net.URI;
import java.util.Set;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.springframework.lang.Nullable;

@Value
@NonFinal
public class PrepareRequestExecutionContext {
  @Nullable String agentAwsAccountId;
  Set<RestrictedEndpoint> restrictedEndpoints;
  @Nullable Long agentPid;
  String experimentKey;
  URI experimentUri;
  Long executionId;
  URI executionUri;
}
