/*
 * Checks that extensions are read from YAML files in the folders listed in
 * ALTATRO_AGENT_EXTENSIONS_CONFIG_PATH and kept current as files change. The registrator comes
 * from ExtensionRegistrationConfiguration while the property is set. Each emitted set is held in
 * an AtomicReference, and awaits poll it. One broken file and one folder that does not exist must
 * not stop the others from registering. Files added in a subfolder, rewritten files and deleted
 * files must each appear in a later emission. A registrator whose only folder is missing must emit
 * nothing at all.
 */
package com.altatro.extensions.registration.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.altatro.AgentWithStandInsTest;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.registration.service.configfile.ConfigFileExtensionRegistrator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import reactor.core.Disposable;

/** YAML files in the folders named by ALTATRO_AGENT_EXTENSIONS_CONFIG_PATH, watched for changes. */
class ConfigFileRegistrationTest extends AgentWithStandInsTest {
  private static final String BASE = "http://127.0.0.1:9/";

  @Autowired
  @Qualifier("altatroYamlMapper")
  YAMLMapper yamlMapper;

  @Test
  void followsNewChangedAndRemovedFiles() throws Exception {
    Path first = Files.createTempDirectory("extensions-a");
    Path second = Files.createTempDirectory("extensions-b");
    // A sibling path that is never created, standing for a configured folder that does not exist.
    Path missing = first.resolveSibling(first.getFileName() + "-missing");
    Files.writeString(first.resolve("kept.yml"), "url: " + BASE + "kept\ntypes: [DISCOVERY]\n");
    // An unclosed flow sequence, so this file cannot be read and must simply be left out.
    Files.writeString(first.resolve("broken.yml"), "url: [" + BASE + "broken\n");

    // Emissions arrive on another thread, so the latest set is held atomically. It starts empty
    // until the first emission.
    var latest = new AtomicReference<Set<Extension>>(Set.of());
    Disposable watching;
    // The folders are joined with a comma and a colon in the same value.
    System.setProperty("ALTATRO_AGENT_EXTENSIONS_CONFIG_PATH", first + "," + second + ":" + missing);
    try {
      // The property is cleared right after this call, yet files added later in the second folder
      // are still seen, so the folder list is fixed when the registrator is built.
      watching = new ExtensionRegistrationConfiguration().configFileExtensionRegistrator(yamlMapper)
          .getExtensions().subscribe(latest::set);
    } finally {
      // Cleared so that other tests in the same JVM never see these folders.
      System.clearProperty("ALTATRO_AGENT_EXTENSIONS_CONFIG_PATH");
    }
    try {
      // Only kept.yml is registered. broken.yml is skipped without holding back the rest.
      await().atMost(Duration.ofSeconds(10)).until(() -> urls(latest.get()).equals(Set.of(BASE + "kept")));
      // The types list in the file carries through, so kept has only DISCOVERY.
      assertThat(latest.get()).extracting(Extension::type).containsExactly(ExtensionType.DISCOVERY);

      // Both the subfolder and the file are created after watching began, and the file uses the
      // .yaml extension.
      Files.createDirectories(second.resolve("sub"));
      Files.writeString(second.resolve("sub/added.yaml"), "url: " + BASE + "added\n");
      await().atMost(Duration.ofSeconds(10)).until(() -> urls(latest.get()).contains(BASE + "added"));
      // added.yaml names no types, so it is registered once for every ExtensionType.
      assertThat(latest.get()).filteredOn(e -> urls(Set.of(e)).contains(BASE + "added"))
          .extracting(Extension::type).containsExactlyInAnyOrder(ExtensionType.values());

      // Rewriting kept.yml replaces its old url instead of adding a second entry, so exactly
      // changed and added remain.
      Files.writeString(first.resolve("kept.yml"), "url: " + BASE + "changed\ntypes: [DISCOVERY]\n");
      await().atMost(Duration.ofSeconds(10)).until(() -> urls(latest.get()).equals(Set.of(BASE + "changed", BASE + "added")));

      Files.delete(first.resolve("kept.yml"));
      await().atMost(Duration.ofSeconds(10)).until(() -> urls(latest.get()).equals(Set.of(BASE + "added")));
    } finally {
      // Disposing the subscription stops watching before the next check builds a registrator of
      // its own.
      watching.dispose();
    }

    // No existing folder: nothing is watched and nothing registered.
    assertThat(new ConfigFileExtensionRegistrator(yamlMapper, missing).getExtensions().hasElements().block())
        .isFalse();
  }

  /**
   * Compares by url string only, so awaits ignore types and the other endpoint fields.
   */
  private static Set<String> urls(Set<Extension> extensions) {
    return extensions.stream().map(e -> e.httpEndpointRef().getUrl().toString()).collect(Collectors.toSet());
  }
}
