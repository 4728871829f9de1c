/*
 * Declares the storage operations for extension configurations: paged and full loading, saving one
 * or many, and deleting one, a given list, or everything, with single deletes returning a boolean.
 */
package com.altatro.extensions.registration.service.repository;

import com.altatro.extensions.common.model.ExtensionConfig;
import com.altatro.extensions.common.model.ExtensionConfigsPage;

import java.util.List;
import java.util.Optional;

public interface ExtensionRegistrationRepository {
  Optional<ExtensionConfigsPage> load(int page, int size);

  List<ExtensionConfig> loadAll();

  void save(ExtensionConfig extensionConfig);

  void saveAll(List<ExtensionConfig> extensionConfigs);

  boolean delete(ExtensionConfig extensionConfig);

  void deleteAll(List<ExtensionConfig> extensionConfigs);

  void deleteAll();
}
