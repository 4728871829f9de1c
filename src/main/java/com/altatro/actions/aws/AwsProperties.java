package com.altatro.actions.aws;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * AWS settings, e.g. env ALTATRO_AGENT_AWS_ACCOUNT_ID.
 */
@Data
@ConfigurationProperties("altatro.agent.aws")
public class AwsProperties {

  /**
   * Null means the account id is looked up through EC2 metadata or STS.
   */
  private String accountId;
}
