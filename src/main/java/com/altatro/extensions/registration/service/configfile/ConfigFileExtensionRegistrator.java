/*
 * Turns YAML extension config files under watched directories into a live stream of extension
 * sets. The constructor keeps only paths that are directories, and getExtensions hands them to
 * DirectoryWatcher, whose every emission is the complete current file set. Each set is rebuilt
 * into extensions by parsing every readable file. One file yields one Extension per declared type,
 * and all of them share one root GET endpoint built from the file's URL, ports, IPs and socket.
 */
package com.altatro.extensions.registration.service.configfile;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.google.common.annotations.VisibleForTesting;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionConfig;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.registration.service.ExtensionRegistrator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

public class ConfigFileExtensionRegistrator implements ExtensionRegistrator {

  private static final Logger log = LoggerFactory.getLogger(ConfigFileExtensionRegistrator.class);
  private final YAMLMapper yamlMapper;
  private final Path[] paths;

  public ConfigFileExtensionRegistrator(YAMLMapper yamlMapper, Path... paths) {
    this.yamlMapper = yamlMapper;
    // Missing paths and plain files are dropped with a warning; if none remain, getExtensions
    // emits nothing.
    this.paths = Arrays.stream(paths).filter(path -> {
      if (!Files.isDirectory(path)) {
        log.warn("Path '{}' is not a directory. Will not look for extension configurations.", path.toAbsolutePath());
        return false;
      }
      return true;
    }).toArray(Path[]::new);
  }

  @Override
  public Flux<Set<Extension>> getExtensions() {
    // With no directories, or on Windows, the returned flux completes without emitting anything.
    if (paths.length == 0 || SystemUtils.IS_OS_WINDOWS) {
      return Flux.empty();
    }

    log.info("Looking for extensions configs in {}.", Arrays.toString(paths));
    return DirectoryWatcher.watchFilesRecursively(paths).map(this::toExtensions);
  }

  private Set<Extension> toExtensions(Set<Path> paths) {
    // The set is recomputed from every file on each change, so a removed file also drops its
    // extensions.
    return paths.stream().filter(Files::isReadable)
        .filter(path -> !path.getFileName().endsWith(".DS_Store"))
        .flatMap(this::toExtensions).collect(Collectors.toSet());
  }

  @VisibleForTesting
  Stream<Extension> toExtensions(Path path) {
    try {
      ExtensionConfig extensionConfig = yamlMapper.readValue(path.toFile(),
          ExtensionConfig.class);
      // The file path string is the source of each extension, and every type listed in the file
      // gets its own Extension with the same endpoint.
      return extensionConfig.getTypes().stream()
          .map(type -> new Extension(path.toString(), type, HttpEndpointRef.createRoot(
              "GET",
              extensionConfig.getUrl().toString(),
              null,
              extensionConfig.getAdditionalPorts(),
              extensionConfig.getIps(),
              extensionConfig.getUnixSocket())));
    } catch (IOException e) {
      // A file that cannot be read or parsed adds no extensions and does not stop the others; the
      // stack trace is logged only when debug logging is on.
      if (log.isDebugEnabled()) {
        log.warn("Failed to read extension config file: {}", path, e);
      } else {
        log.warn("Failed to read extension config file: {}\n {}", path, e.getMessage());
      }
      return Stream.empty();
    }
  }
}
