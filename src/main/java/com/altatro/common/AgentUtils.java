package com.altatro.common;

import org.apache.commons.lang3.SystemUtils;

/**
 * This class combines different configuration parameters regardless of their source (Java
 * properties, environment).
 */
public class AgentUtils {

  public static final String ENV_VAR_REGISTER_URL = "ALTATRO_AGENT_REGISTER_URL";

  /**
   * Reads a configuration parameter trying to look in the following places (first has priority):
   *
   * <ol>
   *   <li>Java properties
   *   <li>Environment variables
   * </ol>
   *
   * can be {@literal null} if not found
   */
  public static String getConfigParam(String key) {
    String value = System.getProperty(key);
    if (value != null) {
      return value;
    }

    String env = System.getenv(key);

    // expand Windows folder placeholders in env vars
    if (env != null && SystemUtils.IS_OS_WINDOWS) {
      // If APPDATA or PROGRAMDATA is itself unset, replace receives null and throws
      // NullPointerException.
      env = env.replace("%APPDATA%", System.getenv("APPDATA"));
      env = env.replace("%PROGRAMDATA%", System.getenv("PROGRAMDATA"));
    }

    return env;
  }

  public static void setConfigParam(String key, String value) {
    System.setProperty(key, value);
  }

  /**
   * As {@link AgentUtils#getConfigParam(String)} but returns the given default value if the
   * specified key is not found.
   */
  public static String getConfigParam(String key, String defaultValue) {
    String value = getConfigParam(key);
    return value != null ? value : defaultValue;
  }

  /**
   * Returns null when the register URL is set neither as a property nor in the environment.
   */
  public static String getPlatformUrl() {
    String registerUrl = getConfigParam(ENV_VAR_REGISTER_URL);
    if (registerUrl != null && registerUrl.endsWith("/")) {
      registerUrl = registerUrl.substring(0, registerUrl.length() - 1);
    }
    return registerUrl;
  }
}
