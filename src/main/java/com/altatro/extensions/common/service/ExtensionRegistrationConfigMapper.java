package com.altatro.extensions.common.service;

import com.altatro.extensions.common.model.ExtensionConfig;
import com.altatro.extensions.common.model.ExtensionConfigsPage;

import java.net.URI;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * Converts between the persisted ExtensionConfig and the API object. additionalPorts and ips map
 * to restrictedPorts and restrictedIps.
 */
public class ExtensionRegistrationConfigMapper {
    public List<ExtensionConfigAO> mapToExtensionConfigAOs(List<ExtensionConfig> configs) {
        return configs.stream().map(this::mapToExtensionConfigAO).toList();
    }

    public ExtensionConfigAO mapToExtensionConfigAO(ExtensionConfig configs) {
        ExtensionConfigAO ao = new ExtensionConfigAO();
        if (configs.getUnixSocket() != null) {
            ao.setUnixSocket(configs.getUnixSocket().toString());
        }

        if (configs.getUrl() != null) {
            ao.setUrl(configs.getUrl().toString());
        }
        ao.setTypes(configs.getTypes());
        // Empty or null port and IP lists are left unset on the API object, not set to an empty
        // list.
        if (!CollectionUtils.isEmpty(configs.getAdditionalPorts())) {
            ao.setRestrictedPorts(configs.getAdditionalPorts());
        }
        if (!CollectionUtils.isEmpty(configs.getIps())) {
            ao.setRestrictedIps(configs.getIps());
        }
        return ao;
    }

    public List<ExtensionConfig> mapToExtensionConfigs(Collection<ExtensionConfigAO> configs) {
        return configs.stream().map(this::mapToExtensionConfig).toList();
    }

    /**
     * A null input gives null, which the delete endpoint uses to tell "no body" apart. A null url
     * makes URI.create throw a NullPointerException, and a malformed url throws
     * IllegalArgumentException.
     */
    public ExtensionConfig mapToExtensionConfig(ExtensionConfigAO configs) {
        if (configs == null) {
            return null;
        }
        Path unixSocket = configs.getUnixSocket() != null ? Path.of(configs.getUnixSocket()) : null;
        return new ExtensionConfig(unixSocket, URI.create(configs.getUrl()), configs.getTypes(), configs.getRestrictedPorts(), configs.getRestrictedIps());
    }

    public ExtensionConfigsPageAO mapToExtensionConfigPageAOs(ExtensionConfigsPage extensionConfigsPage) {
        return new ExtensionConfigsPageAO(
            extensionConfigsPage.getTotal(),
            extensionConfigsPage.getNextPage(),
            mapToExtensionConfigAOs(extensionConfigsPage.getExtensionRegistrations())
        );
    }

}
