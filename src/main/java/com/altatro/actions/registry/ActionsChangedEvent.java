/*
 * An empty class with no fields or methods, whose type is its only content.
 */
package com.altatro.actions.registry;

public class ActionsChangedEvent {}
