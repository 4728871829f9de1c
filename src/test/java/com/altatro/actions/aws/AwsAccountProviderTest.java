package com.altatro.actions.aws;

import static com.altatro.TestSystemProperties.withSystemProperties;
import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.actions.ActionCommonConfiguration;
import com.altatro.stubs.aws.AwsStub;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * The account id sent in every action prepare, against the AWS stand-in (metadata service and
 * STS on 127.0.0.1). Every case sets the metadata endpoint or disables it, so nothing reaches
 * the fixed metadata address, and puts the JVM's system properties back afterwards.
 */
class AwsAccountProviderTest {
  private static AwsStub metadataAccount;
  private static AwsStub stsAccount;

  @BeforeAll
  static void start() throws IOException {
    // Distinct accounts, 111111111111 for the metadata stub and 222222222222 for the STS stub, let
    // each assertion tell which source answered.
    metadataAccount = new AwsStub("111111111111", "eu-central-1", 0, 0);
    stsAccount = new AwsStub("222222222222", "eu-west-1", 0, 0);
  }

  @AfterAll
  static void stop() {
    metadataAccount.close();
    stsAccount.close();
  }

  /**
   * A minimal configuration that only binds AwsProperties, so the runner builds nothing else.
   */
  @EnableConfigurationProperties(AwsProperties.class)
  static class Aws {}

  @Test
  void configuredIdComesFirstThenTheMetadataService() {
    Map<String, String> bothServed = Map.of(
        "aws.disableEc2Metadata", "false",
        "aws.ec2MetadataServiceEndpoint", metadataAccount.getImdsUrl(),
        "aws.endpointUrlSts", stsAccount.getStsUrl());

    // The configured 333333333333 wins even though both services would answer.
    new ApplicationContextRunner()
        .withUserConfiguration(Aws.class)
        .withPropertyValues("altatro.agent.aws.account-id=333333333333")
        .run(context -> assertThat(withSystemProperties(bothServed,
                () -> new ActionCommonConfiguration().awsAccountProvider(context.getBean(AwsProperties.class))))
            .extracting(AwsAccountProvider::getAwsAccountId).isEqualTo("333333333333"));

    // With no configured id, the metadata service answers first and gives 111111111111.
    assertThat(withSystemProperties(bothServed, () -> new AwsAccountProvider(null).getAwsAccountId()))
        .isEqualTo("111111111111");
  }

  @Test
  void withTheMetadataServiceDisabledStsAnswers() {
    // An empty configured id is not used; with metadata disabled, STS answers 222222222222.
    assertThat(withSystemProperties(sts(stsAccount.getStsUrl()), () -> new AwsAccountProvider("").getAwsAccountId()))
        .isEqualTo("222222222222");
  }

  @Test
  void noHostAnsweringLeavesTheIdUnset() throws IOException {
    // Binding a port and closing it gives an address nothing listens on, so both endpoints refuse
    // connections.
    String closed = "http://127.0.0.1:" + freePort();
    Map<String, String> unreachable = new HashMap<>(sts(closed));
    unreachable.put("aws.disableEc2Metadata", "false");
    unreachable.put("aws.ec2MetadataServiceEndpoint", closed);

    // The result is null rather than an exception when neither source answers.
    assertThat(withSystemProperties(unreachable, () -> new AwsAccountProvider(null).getAwsAccountId())).isNull();
  }

  private static Map<String, String> sts(String url) {
    // Supplies a region and test credentials so the SDK can build and sign an STS request against
    // the stub.
    return Map.of(
        "aws.disableEc2Metadata", "true",
        "aws.endpointUrlSts", url,
        "aws.region", "eu-west-1",
        "aws.accessKeyId", "test-access-key",
        "aws.secretAccessKey", "test-secret-key");
  }


  private static int freePort() throws IOException {
    // Port 0 makes the OS pick an ephemeral port, which is released as soon as the try block
    // closes the socket.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
