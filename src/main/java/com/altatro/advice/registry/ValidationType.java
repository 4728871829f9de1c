/*
 * Kinds of validation: an experiment or plain text.
 */
package com.altatro.advice.registry;

public enum ValidationType {
    EXPERIMENT, TEXT
}
