package com.altatro.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Read access to a proc file system.
 */
public final class ProcFs {
  public static final ProcFs ROOT = new ProcFs(Path.of("/proc"));

  private final Path root;

  private ProcFs(Path root) {
    this.root = root;
  }

  /**
   * Searches the cgroup paths in /proc/&lt;pid&gt;/cgroup ("self" for this process) and returns
   * group 1 of the first match.
   */
  public Optional<String> findInCgroups(String pid, Pattern pattern) throws IOException {
    // Each cgroup line reads "hierarchy-id:controllers:path" and only the path is matched. A
    // missing file, e.g. for an ended pid, throws IOException; the stream is closed either way.
    try (Stream<String> lines = Files.lines(root.resolve(pid).resolve("cgroup"))) {
      // find() matches anywhere in the path; the pattern needs at least one group, or group(1)
      // throws.
      return lines
          .filter(line -> !line.isBlank())
          .map(line -> pattern.matcher(Cgroup.parse(line).getCgroupPath()))
          .filter(Matcher::find)
          .map(matcher -> matcher.group(1))
          .findFirst();
    }
  }
}
