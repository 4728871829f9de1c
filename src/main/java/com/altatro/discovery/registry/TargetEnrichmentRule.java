/*
 * Describes an enrichment rule as a versioned id linking a source and a destination, each chosen
 * by a type and a non-empty key/value selector, plus attributes, each a name paired with a match
 * mode. Bean Validation enforces these limits, cascading into nested objects through @Valid, and
 * unknown JSON fields are ignored.
 */
package com.altatro.discovery.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TargetEnrichmentRule {
  @NotBlank
  @Size(max = 255)
  private String id;
  @NotBlank
  @Size(max = 64)
  private String version;

  @Valid @NotNull
  private SourceOrDestination src;
  @Valid @NotNull
  private SourceOrDestination dest;
  @NotNull @Valid @NotEmpty
  private Set<Attribute> attributes = new HashSet<>();

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SourceOrDestination {
    @NotBlank @Size(max = 128)
    private String type;
    @NotNull @Size(min = 1)
    private Map<@NotBlank String, @NotBlank String> selector;
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Attribute {
    @NotBlank
    private String name;
    @NotNull
    private Matcher matcher;
  }

  public enum Matcher {
    EQUALS,
    CONTAINS,
    STARTS_WITH,
    REGEX
  }
}
