/*
 * Immutable wire form of one attribute's singular and plural labels.
 */
package com.altatro.shared.connector.api.discovery.targetattributes;

import com.altatro.shared.connector.api.common.PluralLabel;

public record TargetAttributeDescription(String attribute, PluralLabel label) {}
