package com.altatro.common;

import oshi.software.os.OperatingSystem;

/**
 * Static access to OSHI's operating system information.
 */
public final class SystemInfo {
  /**
   * Created once when the class loads; all callers share this instance.
   */
  private static final oshi.SystemInfo OSHI = new oshi.SystemInfo();

  private SystemInfo() {}

  public static OperatingSystem getOperatingSystem() {
    return OSHI.getOperatingSystem();
  }
}
