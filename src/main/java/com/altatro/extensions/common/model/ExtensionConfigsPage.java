/*
 * One page of extension registrations with a total count and an optional next page number;
 * NON_DEFAULT inclusion leaves a zero total and null fields out of the JSON.
 */
package com.altatro.extensions.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@Data
@AllArgsConstructor
public final class ExtensionConfigsPage {
	private int total;
	private Integer nextPage;
	private List<ExtensionConfig> extensionRegistrations;
}
