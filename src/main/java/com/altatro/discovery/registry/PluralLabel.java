/*
 * Holds the singular and plural forms of a label, each required to be non-blank and at most 255
 * characters.
 */
package com.altatro.discovery.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluralLabel {
  @NotBlank @Size(max = 255)
  private final String one;
  @NotBlank @Size(max = 255)
  private final String other;
}
