/*
 * Formats each logging event with the configured pattern, then passes the finished line through
 * MaskingUtil to hide secret values.
 */
package com.altatro.connector.log;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class MaskingPatternLayout extends PatternLayout {

  private final MaskingUtil maskingUtil = new MaskingUtil();

  @Override
  public String doLayout(final ILoggingEvent event) {
    return maskingUtil.maskMessage(super.doLayout(event));
  }
}
