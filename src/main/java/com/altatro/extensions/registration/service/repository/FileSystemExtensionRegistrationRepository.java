/*
 * Keeps extension configurations in one YAML file, which is read whole into an ExtensionConfigList
 * and written back whole after every change. Each mutating method loads the list, edits it in
 * memory and writes it back while holding the instance lock, so changes made through one instance
 * don't interleave. The constructor creates the parent directories and keeps the path only when
 * the file is absent or writable. Otherwise the path is null, loads return nothing and writes
 * throw ExtensionRepositoryNotAccessibleException. A missing or zero-byte file reads as no
 * configurations at all.
 */
package com.altatro.extensions.registration.service.repository;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.altatro.extensions.common.model.ExtensionConfig;
import com.altatro.extensions.common.model.ExtensionConfigList;
import com.altatro.extensions.common.model.ExtensionConfigsPage;
import com.altatro.extensions.common.service.ExtensionRepositoryNotAccessibleException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public class FileSystemExtensionRegistrationRepository implements ExtensionRegistrationRepository {

  private final Path path;
  private final YAMLMapper yamlMapper;

  public FileSystemExtensionRegistrationRepository(Path repositoryFilePath, YAMLMapper yamlMapper) {
    this.yamlMapper = yamlMapper;
    this.path = repositoryFilePath(repositoryFilePath);
  }

  public boolean isWriteable() {
    return path != null;
  }

  @Override
  public Optional<ExtensionConfigsPage> load(int page, int size) {
    var extensionConfigs = loadConfig();
    // The offset is computed as a long, so page times size cannot overflow int before skipping.
    return extensionConfigs
        .map(configs -> configs.stream().skip((long) page * size).limit(size).toList())
        .map(
            configs -> {
              // A next page is offered whenever this slice is full, judged only from the slice:
              // with 25 stored entries and size 10, page 2 yields 5 items, so nextPage stays null.
              boolean hasNextPage = configs.size() >= size;
              Integer nextPage = null;
              if (hasNextPage) {
                nextPage = page + 1;
              }
              // The total counts the whole stored list rather than this slice, and get() cannot
              // fail here because the lambda only runs on a present list.
              return new ExtensionConfigsPage(extensionConfigs.get().size(), nextPage, configs);
            });
  }

  @Override
  public List<ExtensionConfig> loadAll() {
    return loadConfig().map(c -> c.stream().toList()).orElse(List.of());
  }

  @Override
  public void save(ExtensionConfig extensionConfig) {
    saveAll(List.of(extensionConfig));
  }

  @Override
  public synchronized void saveAll(List<ExtensionConfig> extensionConfigs) {
    // A missing or empty file starts from an empty list, so the first save creates the file.
    var configs = loadConfig().orElse(new ExtensionConfigList());
    // Each incoming config is removed before the batch is added, which replaces a stored entry
    // equal to it instead of keeping both.
    extensionConfigs.forEach(configs::remove);
    configs.addAll(extensionConfigs);
    writeConfig(configs);
  }

  @Override
  public synchronized boolean delete(ExtensionConfig extensionConfig) {
    var configs = loadConfig();
    // With no file, or no usable path, there is nothing to remove, so the result is false and
    // nothing is written.
    if (configs.isEmpty()) {
      return false;
    }
    ExtensionConfigList list = configs.get();
    if (list.contains(extensionConfig)) {
      list.remove(extensionConfig);
      writeConfig(list);
      return true;
    }
    return false;
  }

  @Override
  public synchronized void deleteAll(List<ExtensionConfig> extensionConfigs) {
    // When nothing is stored, the file is left untouched rather than written empty.
    loadConfig()
        .ifPresent(
            configs -> {
              extensionConfigs.forEach(configs::remove);
              writeConfig(configs);
            });
  }

  @Override
  public synchronized void deleteAll() {
    // Removes the file itself, so later loads see no configurations; an unusable path throws
    // instead of doing nothing.
    assertWriteable();
    try {
      Files.deleteIfExists(path);
    } catch (IOException e) {
      throw new ExtensionRepositoryNotAccessibleException(
          "Could not write extension config file %s".formatted(path), e);
    }
  }

  /**
   * Writing over the path creates the file on first save; writes, reads and each
   * load-modify-write sequence share the instance lock.
   */
  private synchronized void writeConfig(ExtensionConfigList configs) {
    assertWriteable();
    try {
      yamlMapper.writeValue(path.toFile(), configs);
    } catch (IOException e) {
      throw new ExtensionRepositoryNotAccessibleException(
          "Could not write extension config file %s".formatted(path), e);
    }
  }

  private synchronized Optional<ExtensionConfigList> loadConfig() {
    try {
      // The writability check comes first so Files is never called with a null path, and a
      // zero-byte file skips parsing entirely.
      if (!isWriteable() || !Files.exists(path) || Files.size(path) == 0) {
        return Optional.empty();
      }
      // ofNullable turns a null result from the mapper into an empty Optional.
      return Optional.ofNullable(yamlMapper.readValue(path.toFile(), ExtensionConfigList.class));
    } catch (IOException e) {
      throw new ExtensionRepositoryNotAccessibleException(
          "Could not read extension config file %s".formatted(path), e);
    }
  }

  private void assertWriteable() {
    if (!isWriteable()) {
      throw new ExtensionRepositoryNotAccessibleException("Extension config file is not writeable", null);
    }
  }

  private Path repositoryFilePath(Path repositoryFilePath) {
    try {
      Files.createDirectories(repositoryFilePath.getParent());
      var repositoryFile = repositoryFilePath.toFile();
      // A file not created yet counts as writable so a later save can create it; an existing file
      // without write permission leaves the path null.
      if (!repositoryFile.exists() || repositoryFile.canWrite()) {
        return repositoryFilePath;
      }
    } catch (IOException ignored) {
      // not accessible, the repository is treated as not writeable
    }
    return null;
  }
}
