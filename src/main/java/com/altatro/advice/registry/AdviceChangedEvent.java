/*
 * Carries no data; published whenever the advice definition set changes.
 */
package com.altatro.advice.registry;

public class AdviceChangedEvent {
}
