/*
 * Event type with no fields or behaviour; an instance carries only its type.
 */
package com.altatro.preflight.registry;

public class PreflightActionsChangedEvent {

}
