/*
 * Turns a null upsert response body into an empty list and returns any other list unchanged, so
 * callers can iterate it without null checks.
 */
package com.altatro.connector.actions;

import com.altatro.shared.connector.api.common.ExtensionConfigurationUpsertResult;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ExtensionConfigurationUpsertResultResponseExtractor {

    public List<ExtensionConfigurationUpsertResult> mapResult(List<ExtensionConfigurationUpsertResult> data) {
        return Objects.requireNonNullElse(data, Collections.emptyList());
    }
}
