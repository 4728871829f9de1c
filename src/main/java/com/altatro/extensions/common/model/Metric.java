package com.altatro.extensions.common.model;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;

import lombok.Data;

import org.springframework.lang.Nullable;

/**
 * Metric sample reported by an extension, Prometheus style: labels in "metric", the name either as
 * label "__name__" or as "name".
 */
@Data
public class Metric {
	@NotNull
	private Map<String, String> metric;
	/**
	 * May be null when the metric map carries the name as __name__.
	 */
	@Nullable
	private String name;
	@NotNull
	private Instant timestamp;
	/**
	 * "extension" marks a timestamp taken from the extension's clock.
	 */
	@Nullable
	private String timestampSource;
	/**
	 * BigDecimal keeps the reported value without binary floating-point rounding.
	 */
	@NotNull
	private BigDecimal value;
}
