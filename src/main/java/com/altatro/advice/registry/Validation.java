package com.altatro.advice.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * One way to validate an advice, either by an experiment or by a text; compared by value. The
 * experiment parts are any JSON and are passed on to the platform unread.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Validation {
    /**
     * Unknown JSON properties are ignored; only id, name and type are required.
     */
    @NotNull
    private String id;
    @NotNull
    private String name;
    @NotNull
    private ValidationType type;
    private String shortDescription;
    private String description;
    /**
     * JsonNode equality is structural, so validations with equal JSON trees compare equal.
     */
    private JsonNode experiment;
    private JsonNode experimentTemplate;
    private String forEachAttribute;
}
