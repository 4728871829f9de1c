/*
 * Source of extensions whose emitted sets the registration service treats as complete snapshots.
 */
package com.altatro.extensions.registration.service;

import com.altatro.extensions.common.model.Extension;

import java.util.Set;

import reactor.core.publisher.Flux;

public interface ExtensionRegistrator {
  Flux<Set<Extension>> getExtensions();
}
