/*
 * Masks string values written by the logstash JSON encoder using its own MaskingUtil; a null
 * context or value yields null, and non-string values pass through unchanged.
 */
package com.altatro.connector.log;

import com.fasterxml.jackson.core.JsonStreamContext;

import net.logstash.logback.mask.ValueMasker;

public class MaskingValueMasker implements ValueMasker {

  private final MaskingUtil maskingUtil = new MaskingUtil();

  @Override
  public Object mask(final JsonStreamContext context, final Object value) {
    if (context == null) {
      return null;
    }
    if (value == null) {
      return null;
    }
    if (!(value instanceof String)) {
      return value;
    }
    return maskingUtil.maskMessage(value.toString());
  }
}
