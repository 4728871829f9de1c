/*
 * A Lombok bean that pairs a query id with a map of named parameters of any type.
 */
package com.altatro.shared.connector.api.execution;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricQuery {
  private String id;
  private Map<String, Object> parameters;
}
