package com.altatro;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Sets system properties around a call and restores them after it (the tests share one JVM). */
public final class TestSystemProperties {
  private TestSystemProperties() {}

  public static <T> T withSystemProperties(Map<String, String> properties, Supplier<T> action) {
    Map<String, String> previous = new HashMap<>();
    // setProperty returns the previous value, or null if there was none, and the restore step
    // relies on that.
    properties.forEach((key, value) -> previous.put(key, System.setProperty(key, value)));
    try {
      return action.get();
    } finally {
      previous.forEach(
          (key, value) -> {
            // Null means the key was unset before the call, so clear it rather than set it.
            if (value == null) {
              System.clearProperty(key);
            } else {
              System.setProperty(key, value);
            }
          });
    }
  }
}
