/*
 * Jackson model for the JSON value of the registration annotation: a list of extensions, each with
 * a protocol, port and path.
 */
package com.altatro.extensions.registration.service.kubernetes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public record KubernetesExtensionRegistrationAnnotation(
  List<KubernetesExtensionRegistrationAnnotation.ExtensionToRegister> extensions
) {

  public record ExtensionToRegister(String protocol, Integer port, String path) {

    @JsonCreator
    public static ExtensionToRegister fromJson(String protocol, Integer port, String path, JsonNode tls) {
      // Without a protocol, https is chosen when the tls object has a server field, and http
      // otherwise.
      if (protocol == null) {
        if (tls != null && tls.has("server")) {
          protocol = "https";
        } else {
          protocol = "http";
        }
      }

      return new ExtensionToRegister(protocol, port, path);
    }
  }
}
