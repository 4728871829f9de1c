/*
 * A response body holding one string, the platform version, as a Lombok bean.
 */
package com.altatro.shared.connector.api.register;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubmitAgentMetadataResponse {
  private String platformVersion;
}
