package com.altatro.preflight.apimodel;

import com.altatro.extensions.common.model.PostDefaultHttpPathRef;
import com.altatro.extensions.common.model.PostDefaultHttpPathRefWithCallInterval;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.lang.Nullable;

/**
 * A preflight extension's description of one pre-flight. Start is required; status and cancel
 * are optional.
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "label", "icon", "description", "version",
    "targetAttributeIncludes", "start", "status", "cancel"})))
public class DescribePreflightResponse {
  // Field order must match the @ConstructorProperties name list, since Lombok's constructor takes
  // the fields in declaration order.
  @NotBlank
  private final String id;
  @NotBlank
  private final String label;
  @Nullable
  private final String icon;
  @Nullable
  private final String description;
  /**
   * Required: the version is compared when a pre-flight implementation is chosen.
   */
  @NotBlank
  private final String version;
  @Nullable
  private final List<String> targetAttributeIncludes;
  @Valid
  @NotNull
  private final PostDefaultHttpPathRef start;
  // Optional, but when present @Valid still checks the nested reference.
  @Nullable
  @Valid
  private final PostDefaultHttpPathRefWithCallInterval status;
  @Nullable
  @Valid
  private final PostDefaultHttpPathRef cancel;
}
