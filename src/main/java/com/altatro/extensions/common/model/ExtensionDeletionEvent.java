/*
 * Event record carrying a single Extension, tied to its deletion.
 */
package com.altatro.extensions.common.model;

public record ExtensionDeletionEvent(Extension extension) {
}
