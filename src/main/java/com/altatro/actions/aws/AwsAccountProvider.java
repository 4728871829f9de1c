/*
 * Resolves the agent's AWS account id once, during construction, by trying three sources in order:
 * the configured value, the EC2 instance metadata, and the STS caller identity. The first source
 * that yields an id wins. If all of them fail, the stored id is null.
 */
package com.altatro.actions.aws;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;

public class AwsAccountProvider {

  private static final Logger log = LoggerFactory.getLogger(AwsAccountProvider.class);
  /**
   * Null when no source produced an account id; getAwsAccountId then returns null too.
   */
  private final String awsAccountId;

  public AwsAccountProvider(String awsAccountId) {
    this.awsAccountId = computeAccountId(awsAccountId);
  }

  public String getAwsAccountId() {
    return awsAccountId;
  }

  private String computeAccountId(String awsAccountId) {
    // Checks the configured account id
    if (awsAccountId != null && !awsAccountId.isEmpty()) {
      log.info("Agent AWS Account {} provided by configuration.", awsAccountId);
      return awsAccountId;
    }
    // Checks EC2-Metadata-Service if running in AWS
    try {
      // A failure here, for example when not running on EC2, is logged at debug level and falls
      // through to STS.
      var instanceInfo = EC2MetadataUtils.getInstanceInfo();
      // A null instance info also falls through to STS without logging.
      if (instanceInfo != null) {
        String accountId = instanceInfo.getAccountId();
        log.info("Agent AWS Account {} provided by EC2-Metadata-Service.", accountId);
        return accountId;
      }
    } catch (Exception ex) {
      log.debug("Unable to get AWS Account ID by EC2-Metadata-Service. {}", ex.getMessage());
    }
    // As last option, asks STS for the caller identity
    try {
      StsClient stsClient = this.getStsClient();
      String accountId = stsClient.getCallerIdentity().account();
      log.info("Agent AWS Account {} provided by STS get-caller-identity.", accountId);
      return accountId;
    } catch (Exception exception) {
      log.debug("Unable to get AWS Account ID by STS get-caller-identity. {}", exception.getMessage());
    }
    return null;
  }

  private StsClient getStsClient() {
    // A new STS client is built on each call using the Apache HTTP client; region and credentials
    // come from the builder's defaults.
    StsClientBuilder stsClientBuilder = StsClient.builder()
      .httpClientBuilder(ApacheHttpClient.builder());
    return stsClientBuilder.build();
  }

}
