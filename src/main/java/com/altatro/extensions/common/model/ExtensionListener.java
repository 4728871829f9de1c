/*
 * Callback interface handed an Extension on each add or remove.
 */
package com.altatro.extensions.common.model;

public interface ExtensionListener {
	void add(Extension extension);

	void remove(Extension extension);
}
