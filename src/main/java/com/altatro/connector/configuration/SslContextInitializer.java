/*
 * Builds an SSLFactory whose identity and trust material can be swapped after creation, loads the
 * configured PEM certificate and key files into it at once, and watches those files so each change
 * reloads them into the same factory. Hostname verification is chosen once, when the base factory
 * is built; reloads replace only key and trust material. The caller gets the factory together with
 * a handle that stops the file watcher.
 */
package com.altatro.connector.configuration;

import com.altatro.connector.utils.FileModificationWatcher;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Consumer;

import nl.altindag.ssl.SSLFactory;
import nl.altindag.ssl.pem.util.PemUtils;
import nl.altindag.ssl.util.SSLFactoryUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

public class SslContextInitializer {
  private static final Logger log = LoggerFactory.getLogger(SslContextInitializer.class);

  public static SslResult initialize(SslOptions opts, MeterRegistry meterRegistry) {
    // Swappable materials allow the real certificates to be loaded and reloaded later
    final SSLFactory.Builder baseSslFactoryBuilder = SSLFactory.builder()
        .withDummyIdentityMaterial()
        .withDummyTrustMaterial()
        .withSwappableIdentityMaterial()
        .withSwappableTrustMaterial();

    // STRICT matches neither branch and keeps the builder's default hostname verifier.
    if (HostnameVerification.UNSAFE.equals(opts.hostnameVerification)) {
      baseSslFactoryBuilder.withUnsafeHostnameVerifier();
    } else if (HostnameVerification.UNSAFE_IP_ADDRESSES.equals(opts.hostnameVerification)) {
      baseSslFactoryBuilder.withHostnameVerifier(UnsafeIpHostnameVerifier.getInstance());
    }

    final SSLFactory baseSslFactory = baseSslFactoryBuilder.build();

    // Each run builds a fresh factory with default trust material plus the optional server cert,
    // and identity from chain plus key, the key alone, or none, then swaps it into baseSslFactory.
    // Exceptions are logged and counted under ssl.reload.error, not thrown, so baseSslFactory
    // keeps its previous material.
    final Consumer<MeterRegistry> sslUpdater = (registry) -> {
      try {
        SSLFactory.Builder reloadedSslFactoryBuilder = SSLFactory.builder();
        reloadedSslFactoryBuilder.withDefaultTrustMaterial();
        if (opts.serverCert() != null) {
          reloadedSslFactoryBuilder.withTrustMaterial(PemUtils.loadTrustMaterial(opts.serverCert()));
        }

        char[] keyPassword = opts.clientKeyPassword != null ? opts.clientKeyPassword.toCharArray() : null;
        if (opts.clientChainFile != null) {
          reloadedSslFactoryBuilder.withIdentityMaterial(PemUtils.loadIdentityMaterial(opts.clientChainFile, opts.clientKeyFile, keyPassword));
        } else if (opts.clientKeyFile != null) {
          reloadedSslFactoryBuilder.withIdentityMaterial(PemUtils.loadIdentityMaterial(opts.clientKeyFile, keyPassword));
        }
        SSLFactoryUtils.reload(baseSslFactory, reloadedSslFactoryBuilder.build());
        registry.counter("ssl.reload").increment();
      } catch (Exception e) {
        log.error("Failed to update SSLFactory", e);
        registry.counter("ssl.reload.error").increment();
      }
    };

    // Runs once synchronously so the real material is in place before the factory is returned; if
    // it fails, the dummy material stays.
    sslUpdater.accept(meterRegistry);

    // No-op default, so the returned handle can be called even when the watcher could not be
    // started.
    StopWatching stopWatching = () -> {
    };
    try {
      var files = new ArrayList<Path>();
      if (opts.serverCert() != null) {
        files.add(opts.serverCert());
      }
      if (opts.clientChainFile != null) {
        files.add(opts.clientChainFile);
      }
      if (opts.clientKeyFile != null) {
        files.add(opts.clientKeyFile);
      }
      // Watches only the configured paths, and any change reloads all the material, not just the
      // changed file.
      final var watcher = new FileModificationWatcher((changedFile) -> {
        log.info("Reloading certificates due to file change: {}", changedFile);
        sslUpdater.accept(meterRegistry);
      }, files);
      watcher.start();
      stopWatching = watcher::stop;
    } catch (IOException e) {
      log.error("Failed to watch the certificate- and key-files for changes. Won't reload on file changes.", e);
    }
    return new SslResult(baseSslFactory, stopWatching);
  }

  public enum HostnameVerification {
    STRICT, UNSAFE, UNSAFE_IP_ADDRESSES
  }

  public record SslOptions(
      @Nullable Path serverCert,
      @Nullable Path clientChainFile,
      @Nullable Path clientKeyFile,
      @Nullable String clientKeyPassword,
      HostnameVerification hostnameVerification) {
  }

  @FunctionalInterface
  public interface StopWatching {
    void stop() throws IOException;
  }

  /**
   * stopWatching is the watcher's stop method, or the no-op when watching could not start.
   */
  public record SslResult(@NotNull SSLFactory sslFactory, StopWatching stopWatching) {
  }
}
