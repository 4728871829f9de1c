/*
 * Names the experiment and execution an action belongs to, by key or id and by URI; executionId is
 * boxed and may be null.
 */
package com.altatro.shared.connector.api.execution;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExecutionContext {
  private String experimentKey;
  private URI experimentUri;
  private Long executionId;
  private URI executionUri;
}
