package com.altatro.discovery.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * Display labels for one target attribute key; compared by value to detect changes.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TargetAttributeDescription {
  @NotBlank
  private String attribute;
  @Valid @NotNull
  private PluralLabel label;
}
