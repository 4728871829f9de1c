package com.altatro.common;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.convert.converter.Converter;

/**
 * Parses ISO-8601 durations ("PT1.5S") and the short form "<amount><unit>" with the units ns, us,
 * ms, s, m, h and d ("10s", "5m", "100ms"). An amount without a unit counts as milliseconds. Any
 * other text throws a DateTimeParseException.
 */
public class StringToDurationConverter implements Converter<String, Duration> {

  public static final StringToDurationConverter INSTANCE = new StringToDurationConverter();

  private static final Pattern SIMPLE = Pattern.compile("^([+-]?\\d+)\\s*([a-zA-Z]{0,2})$");

  private StringToDurationConverter() {}

  @Override
  public Duration convert(String source) {
    String text = source.trim();
    Matcher matcher = SIMPLE.matcher(text);
    if (!matcher.matches()) {
      return Duration.parse(text);
    }
    try {
      long amount = Long.parseLong(matcher.group(1));
      return Duration.of(amount, unit(matcher.group(2).toLowerCase(Locale.ROOT)));
    } catch (RuntimeException e) {
      throw new DateTimeParseException(
          "Text cannot be parsed to a Duration: " + e.getMessage(), source, 0, e);
    }
  }

  private static ChronoUnit unit(String suffix) {
    return switch (suffix) {
      case "ns" -> ChronoUnit.NANOS;
      case "us" -> ChronoUnit.MICROS;
      case "", "ms" -> ChronoUnit.MILLIS;
      case "s" -> ChronoUnit.SECONDS;
      case "m" -> ChronoUnit.MINUTES;
      case "h" -> ChronoUnit.HOURS;
      case "d" -> ChronoUnit.DAYS;
      default -> throw new IllegalArgumentException("unknown unit '" + suffix + "'");
    };
  }
}
