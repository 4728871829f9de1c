/*
 * Parses one line of /proc/[pid]/cgroup into its hierarchy id, controller list and cgroup path.
 */
package com.altatro.common;

public class Cgroup {
  private final int hierarchyId;
  private final String[] controllers;
  private final String cgroupPath;

  private Cgroup(int hierarchyId, String[] controllers, String cgroupPath) {
    this.hierarchyId = hierarchyId;
    this.controllers = controllers;
    this.cgroupPath = cgroupPath;
  }

  public static Cgroup parse(String s) {
    // The limit of 3 keeps colons inside the path: "4:cpu,cpuacct:/a:b" gives id 4, controllers
    // cpu and cpuacct, and path "/a:b"; a non-numeric id throws NumberFormatException.
    String[] tokens = s.split(":", 3);
    if (tokens.length != 3) {
      throw new IllegalArgumentException("not a /proc/[pid]/cgroup line: " + s);
    }

    return new Cgroup(Integer.parseInt(tokens[0]), tokens[1].split(","), tokens[2]);
  }

  public int getHierarchyId() {
    return hierarchyId;
  }

  public String[] getControllers() {
    return controllers;
  }

  public String getCgroupPath() {
    return cgroupPath;
  }
}
