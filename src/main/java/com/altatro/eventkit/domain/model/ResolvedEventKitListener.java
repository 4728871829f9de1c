/*
 * Pairs an extension's resolved endpoint with the event names it listens to, in the shape returned
 * to callers; Jackson builds it through the named constructor and writes the endpoint as a string.
 */
package com.altatro.eventkit.domain.model;

import com.altatro.extensions.common.model.HttpEndpointRef;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes the final fields in declared order, endpoint then listenTo,
 * matching these names; reordering the fields without updating the names binds JSON values to the
 * wrong parameters.
 */
@Data
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"endpoint","listenTo"})))
public class ResolvedEventKitListener {

    // Shown as its text form ("POST http://…"), so the extension's basic-auth credentials stay out.
    @NotNull
    @JsonSerialize(using = ToStringSerializer.class)
    private final HttpEndpointRef endpoint;


    // Same bounds as EventKitListener: 1 to 32 non-blank names.
    @Size(min = 1, max = 32)
    @Valid
    @NotNull
    private final Set<@NotBlank String> listenTo;

}
