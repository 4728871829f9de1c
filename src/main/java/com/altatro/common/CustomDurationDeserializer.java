/*
 * Jackson deserializer for Duration that also accepts the text formats of
 * StringToDurationConverter. String tokens are trimmed; blank text becomes null, other text goes
 * to the converter, and a conversion failure is passed to the context's weird-string handling,
 * which may supply a value or throws. Any non-string token, such as a number, is handed to the
 * standard JSR-310 DurationDeserializer.
 */
package com.altatro.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonTokenId;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.DurationDeserializer;

import java.io.IOException;
import java.time.Duration;

public class CustomDurationDeserializer extends StdScalarDeserializer<Duration> {

  /**
   * Shared singleton; the private constructor fixes the handled type to Duration.
   */
  public static final CustomDurationDeserializer INSTANCE = new CustomDurationDeserializer();

  private CustomDurationDeserializer() {
    super(Duration.class);
  }

  @Override
  public Duration deserialize(JsonParser parser, DeserializationContext context) throws IOException {
    // STRING?
    if (JsonTokenId.ID_STRING == parser.currentTokenId()) {
      String text = parser.getText().trim();
      if (text.isEmpty()) {
        return null;
      }
      try {
        return StringToDurationConverter.INSTANCE.convert(text);
      } catch (Exception ex) {
        return _handleDateTimeException(context, ex, text);
      }
    }
    return DurationDeserializer.INSTANCE.deserialize(parser, context);
  }

  /**
   * Returns whatever a registered problem handler supplies; otherwise it rethrows a mapping
   * exception with the converter failure attached as its cause.
   */
  private Duration _handleDateTimeException(DeserializationContext context, Exception ex, String value) throws JsonMappingException {
    try {
      // Anything much we can do here? Unlikely to be called,
      //   so... call handler and expect failure if anything
      return (Duration) context.handleWeirdStringValue(handledType(), value, "Failed to deserialize %s: (%s) %s",
          handledType().getName(), ex.getClass().getName(), ex.getMessage());

    } catch (JsonMappingException e) {
      e.initCause(ex);
      throw e; // rethrow
    } catch (IOException e) { // something else, unlikely; but add as cause
      if (null == e.getCause()) {
        e.initCause(ex);
      }
      throw JsonMappingException.fromUnexpectedIOE(e);
    }
  }
}
