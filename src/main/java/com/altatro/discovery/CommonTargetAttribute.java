/*
 * Collects attribute key names as string constants for other code to share; the final class holds
 * nothing else.
 */
package com.altatro.discovery;

public final class CommonTargetAttribute {
    public static final String TARGET_TYPE = "target.type";
    public static final String AGENT_ID = "agent.id";
    public static final String AGENT_HOSTNAME = "agent.hostname";
    public static final String LABEL = "altatro.label";
    public static final String EXTENSION = "altatro.extension";
}
