/*
 * Checks that FileSystemExtensionRegistrationRepository keeps every entry when 40 saves run at
 * once from eight threads. Each config has its own url. After all saves finish, loadAll must
 * return exactly those 40, so a save that overwrote another would show up as a missing entry.
 */
package com.altatro.extensions.registration.service.repository;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.extensions.common.model.ExtensionConfig;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemExtensionRegistrationRepositoryTest {
  /**
   * A fresh folder per test, so the file starts out absent.
   */
  @TempDir Path dir;

  @Test
  void concurrentSavesKeepEveryRegistration() {
    YAMLMapper yamlMapper = new YAMLMapper();
    // Lets Jackson bind the ExtensionConfig constructor parameters by name when the file is read
    // back.
    yamlMapper.registerModule(new ParameterNamesModule());
    var repository = new FileSystemExtensionRegistrationRepository(dir.resolve("extensions.yml"), yamlMapper);
    // Ports 8000 to 8039 give 40 distinct urls, so no two configs are equal.
    List<ExtensionConfig> configs = IntStream.range(0, 40)
        .mapToObj(i -> new ExtensionConfig(null, URI.create("http://127.0.0.1:" + (8000 + i)), null, null, null))
        .toList();

    // Closing the executor waits for every queued save, so loadAll below runs only after all 40
    // have finished.
    try (var threads = Executors.newFixedThreadPool(8)) {
      configs.forEach(config -> threads.execute(() -> repository.save(config)));
    }

    assertThat(repository.loadAll()).containsExactlyInAnyOrderElementsOf(configs);
  }
}
