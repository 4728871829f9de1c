package com.altatro.common;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import org.springframework.boot.convert.DurationStyle;
import org.springframework.core.convert.converter.Converter;

/**
 * Parses durations the way Spring Boot parses duration properties: ISO-8601 ("PT1.5S") or the
 * short form "<amount><unit>" with the units ns, us, ms, s, m, h and d ("10s", "5m", "100ms"). An
 * amount without a unit counts as milliseconds. Any other text throws a DateTimeParseException.
 */
public class StringToDurationConverter implements Converter<String, Duration> {

  public static final StringToDurationConverter INSTANCE = new StringToDurationConverter();

  private StringToDurationConverter() {}

  @Override
  public Duration convert(String source) {
    try {
      // Surrounding whitespace is trimmed first, so " 10s " parses as 10 seconds.
      return DurationStyle.detectAndParse(source.trim());
    } catch (IllegalArgumentException e) {
      // DateTimeParseException is not an IllegalArgumentException, so callers must catch it or
      // DateTimeException; the error index is always 0.
      throw new DateTimeParseException(
          "Text cannot be parsed to a Duration: " + e.getMessage(), source, 0, e);
    }
  }
}
