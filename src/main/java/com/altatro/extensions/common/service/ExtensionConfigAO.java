/*
 * Jackson- and Swagger-annotated body for a manually registered extension, with a required URL
 * checked by @URL, an optional unix socket, extension types, and restricted ports and IPs. Unknown
 * JSON properties are ignored on input, and default values such as null are left out of output.
 */
package com.altatro.extensions.common.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.altatro.extensions.common.model.ExtensionType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.hibernate.validator.constraints.URL;

@Schema(description = "A manual extension registration.",
        example = "{\n" +
                "  \"url\": \"https://extension:8080\",\n" +
                "  \"types\": [\"DISCOVERY\", \"ACTION\"]\n" +
                "}")
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class ExtensionConfigAO {
    @Nullable
    public String unixSocket;
    @URL
    @NotNull
    public String url;
    public Set<ExtensionType> types;

    /**
     * Unlike the public fields above, these private fields are reached through Lombok-generated
     * accessors.
     */
    private Map<Integer, String> restrictedPorts;
    private Set<String> restrictedIps;
}
