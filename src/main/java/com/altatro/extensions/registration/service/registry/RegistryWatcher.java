package com.altatro.extensions.registration.service.registry;

import static com.sun.jna.platform.win32.WinNT.KEY_NOTIFY;
import static com.sun.jna.platform.win32.WinNT.KEY_READ;
import static com.sun.jna.platform.win32.WinNT.REG_NOTIFY_CHANGE_ATTRIBUTES;
import static com.sun.jna.platform.win32.WinNT.REG_NOTIFY_CHANGE_LAST_SET;
import static com.sun.jna.platform.win32.WinNT.REG_NOTIFY_CHANGE_NAME;
import static com.sun.jna.platform.win32.WinNT.REG_NOTIFY_CHANGE_SECURITY;
import static com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE;

import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg.HKEYByReference;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

/**
 * Watches HKLM\Software\Altatro GmbH\Extensions and emits the whole set of extensions of all
 * subkeys, first from an initial read and then again after every change below that key.
 */
public class RegistryWatcher {
    private static final String BASE_KEY = "Software\\Altatro GmbH\\Extensions";
    private static final Logger log = LoggerFactory.getLogger(RegistryWatcher.class);

    public static Flux<Set<Extension>> watchAltatroExtensionRegistry() {
        return Flux.create(emitter -> {
            // Registry notification with asynchronous false blocks, so watching runs on its own
            // thread rather than on the subscriber's.
            Thread watcherThread = new Thread(() -> {
                HKEYByReference phkKey = new HKEYByReference();

                if (emitter.isCancelled() || Thread.currentThread().isInterrupted()) {
                    log.info("Watcher cancelled or thread interrupted before initial read.");
                    return;
                }

                log.info("Performing initial read of extensions from HLKM\\{}", BASE_KEY);
                Set<Extension> initialExtensions = readAllExtensions();
                emitter.next(initialExtensions);
                log.info("Initial read complete. Emitted {} extension(s). Now starting to watch for changes.", initialExtensions.size());

                // Each pass reopens the key, blocks until a change in the key or its subtree,
                // closes the key, and re-reads every subkey. A change therefore emits the whole set
                // again, not only the extensions that changed.
                while (!emitter.isCancelled() && !Thread.currentThread().isInterrupted()) {
                    int openResult = Advapi32.INSTANCE.RegOpenKeyEx(HKEY_LOCAL_MACHINE, BASE_KEY, 0, KEY_READ | KEY_NOTIFY, phkKey);
                    if (openResult != 0) {
                        emitter.error(new RuntimeException("Failed to open registry key HKLM\\" + BASE_KEY));
                        break;
                    }

                    // The second argument true watches the whole subtree, and the null event
                    // handle with false makes the call wait until a change happens.
                    int notifyResult = Advapi32.INSTANCE.RegNotifyChangeKeyValue(phkKey.getValue(), true,
                            REG_NOTIFY_CHANGE_LAST_SET | REG_NOTIFY_CHANGE_NAME |
                                    REG_NOTIFY_CHANGE_ATTRIBUTES | REG_NOTIFY_CHANGE_SECURITY, null, false);

                    Advapi32.INSTANCE.RegCloseKey(phkKey.getValue());

                    if (notifyResult != 0) {
                        emitter.error(new RuntimeException("Error in RegNotifyChangeKeyValue"));
                        //Exit loop if we error here as notify is broken
                        break;
                    }

                    emitter.next(readAllExtensions());
                }
            });
            watcherThread.setName("RegistryWatcherThread");
            watcherThread.start();
        });
    }

    /**
     * Returns the extensions of all readable subkeys in one set. A subkey whose "location" or
     * "types" values cannot be read is logged and skipped, and the others are still returned.
     */
    public static Set<Extension> readAllExtensions() {
        Set<Extension> extensions = new HashSet<>();
        // A missing base key yields an empty set rather than an error.
        if (!Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, BASE_KEY)) {
            return extensions;
        }

        String[] subkeys = Advapi32Util.registryGetKeys(HKEY_LOCAL_MACHINE, BASE_KEY);
        if (subkeys == null || subkeys.length == 0) {
            log.info("No extension subkeys found under HKLM\\{}", BASE_KEY);
            return extensions;
        }

        for (String subkey : subkeys) {
            String fullKey = BASE_KEY + "\\" + subkey;
            log.info("Processing extension subkey: HKLM\\" + fullKey);
            try {
                String location = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, fullKey, "location");
                String[] types = Advapi32Util.registryGetStringArray(HKEY_LOCAL_MACHINE, fullKey, "types");

                var extensionSet = new HashSet<Extension>();
                // Each listed type becomes its own extension against the same GET root endpoint at
                // "location", with the full key path as the extension's source name.
                for (String type : types) {
                    extensionSet.add(new Extension(fullKey, ExtensionType.fromString(type),
                            HttpEndpointRef.createRoot("GET", location, null, Collections.emptyMap(),
                                    Collections.emptySet(), null)));
                }
                extensions.addAll(extensionSet);

            } catch (Exception e) { // Catching a general exception here
                log.error("Error reading extension details for HKLM\\{}: {}", fullKey, e);
                // Continue to the next subkey
            }
        }
        log.info("Finished reading {} extensions.", extensions.size());
        return extensions;
    }
}
