package com.altatro.advice.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Data;

/**
 * One advice as described by an advice extension; compared by value, so identical definitions
 * from several extensions collapse into one.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdviceDefinition {
    /**
     * Unknown JSON properties are ignored, so extra fields from an extension don't fail parsing.
     * Equality covers every field, icon and tags included.
     */
    @NotNull
    private String id;
    @NotNull
    private String version;
    @NotNull
    private String label;
    private String icon;
    private Set<String> tags;
    /**
     * Query that tells whether the advice applies to a target.
     */
    @NotNull
    private String assessmentQueryApplicable;
    @Valid
    @NotNull
    private Status status;
}
