/*
 * Supplies extensions from the Windows registry. On Windows it logs and returns RegistryWatcher's
 * live stream, and on other systems it returns an empty Flux that completes without emitting.
 */
package com.altatro.extensions.registration.service.registry;

import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.registration.service.ExtensionRegistrator;

import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

public class RegistryExtensionRegistrator implements ExtensionRegistrator {

    private static final Logger log = LoggerFactory.getLogger(RegistryExtensionRegistrator.class);

    public RegistryExtensionRegistrator() {
    }

    @Override
    public Flux<Set<Extension>> getExtensions() {
        if (!SystemUtils.IS_OS_WINDOWS){
            return Flux.empty();
        }
        log.info("Starting Windows Registry auto-registration of extensions.");
        return RegistryWatcher.watchAltatroExtensionRegistry();
    }

}
