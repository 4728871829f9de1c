package com.altatro.extensions.common.model;

import java.time.Instant;
import java.util.Map;

import lombok.Data;

import org.springframework.lang.Nullable;

/**
 * Log message from an extension. It goes to the experiment log, unless addToAgentLog is true, then
 * it goes to the agent's own log.
 */
@Data
public class Message {
	private String message;
	/**
	 * Log type of the experiment log entry.
	 */
	private String type;
	/**
	 * Null means INFO.
	 */
	@Nullable
	private MessageLevel level;
	/**
	 * Extra key-value fields; null means none.
	 */
	@Nullable
	private Map<String, String> fields;
	/**
	 * Null means now.
	 */
	@Nullable
	private Instant timestamp;
	/**
	 * "extension" marks a timestamp taken from the extension's clock.
	 */
	@Nullable
	private String timestampSource;
	@Nullable
	private Boolean addToAgentLog;

	/**
	 * Null and false both mean the experiment log; only an explicit true selects the agent log.
	 */
	public boolean shouldAddToAgentLog() {
		return Boolean.TRUE.equals(addToAgentLog);
	}
}
