/*
 * Models a listener an extension declares: the HTTP method and path inherited from HttpPathRef
 * plus the event names it subscribes to, checked by Bean Validation and read from JSON that may
 * carry extra fields.
 */
package com.altatro.eventkit.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.altatro.extensions.common.model.HttpPathRef;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code also take in the inherited method and path, not only listenTo.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventKitListener extends HttpPathRef {
    /**
     * Must hold 1 to 32 names, each non-blank; an empty set or 33 names fails validation.
     */
    @Size(min = 1, max = 32)
    @Valid
    @NotNull
    private final Set<@NotBlank String> listenTo;

    public EventKitListener(String method, String path, Set<@NotBlank String> listenTo) {
        super(method, path);
        this.listenTo = listenTo;
    }
}
