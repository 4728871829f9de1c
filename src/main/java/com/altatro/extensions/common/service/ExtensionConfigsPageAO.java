/*
 * One page of manual extension registrations: the total count, the next page number, and the
 * registrations on this page. Jackson ignores unknown input properties, and NON_DEFAULT drops
 * default-valued fields from output.
 */
package com.altatro.extensions.common.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Schema(description = "Manual extension registrations.",
        example = "{\n" +
                "  \"total\": 1000,\n" +
                "  \"nextPage\": 42,\n" +
                "  \"extensionRegistrations\": [\n" +
                "    {\n" +
                "      \"url\": \"https://extension:8080\",\n" +
                "      \"types\": [\n" +
                "        \"DISCOVERY\",\n" +
                "        \"ACTION\"\n" +
                "      ]\n" +
                "    }\n" +
                "  ]\n" +
                "}")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public final class ExtensionConfigsPageAO {
    /**
     * Under NON_DEFAULT a total of 0, the int default, is left out of serialized JSON.
     */
    private int total;

    /**
     * Integer rather than int so it can be null, in which case it is omitted from output.
     */
    private Integer nextPage;

    private List<ExtensionConfigAO> extensionRegistrations;

    /**
     * Names the parameters so Jackson can bind JSON properties to them; the list reference is
     * stored as given.
     */
    @ConstructorProperties({"total", "nextPage", "extensionRegistrations"})
    public ExtensionConfigsPageAO(final int total, final Integer nextPage,
            final List<ExtensionConfigAO> extensionRegistrations) {
        this.total = total;
        this.nextPage = nextPage;
        this.extensionRegistrations = extensionRegistrations;
    }
}
