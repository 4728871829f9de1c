/*
 * Binds the settings under altatro.agent.target.submission, with Lombok providing accessors. The
 * defaults are a 15-minute ack timeout, a chunk size of 500, and log values of 500 and 250.
 */
package com.altatro.connector.discovery;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("altatro.agent.target.submission")
public class TargetSubmissionProperties {
  private Duration ackTimeout = Duration.of(15, ChronoUnit.MINUTES);
  private int chunkSize = 500;
  private int targetAttributeCountLog = 500;
  private int targetAttributeLengthLog = 250;
}
