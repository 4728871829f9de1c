/*
 * Converts extension registrations between the domain ExtensionConfig and the ExtensionConfigAO
 * used on the REST API, in both directions, for single items, collections and pages. Paths and
 * URIs become strings on the way out and are parsed back on the way in.
 */
package com.altatro.extensions.common.service;

import com.altatro.extensions.common.model.ExtensionConfig;
import com.altatro.extensions.common.model.ExtensionConfigsPage;

import java.net.URI;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class ExtensionRegistrationConfigMapper {
    public List<ExtensionConfigAO> mapToExtensionConfigAOs(List<ExtensionConfig> configs) {
        return configs.stream().map(this::mapToExtensionConfigAO).toList();
    }

    /**
     * A null socket or URL leaves the AO field unset. Ports and IPs are copied only when
     * non-empty, so an empty list and null both leave the AO's own default in place.
     */
    public ExtensionConfigAO mapToExtensionConfigAO(ExtensionConfig config) {
        ExtensionConfigAO ao = new ExtensionConfigAO();
        if (config.getUnixSocket() != null) {
            ao.setUnixSocket(config.getUnixSocket().toString());
        }

        if (config.getUrl() != null) {
            ao.setUrl(config.getUrl().toString());
        }
        ao.setTypes(config.getTypes());
        if (!CollectionUtils.isEmpty(config.getAdditionalPorts())) {
            ao.setRestrictedPorts(config.getAdditionalPorts());
        }
        if (!CollectionUtils.isEmpty(config.getIps())) {
            ao.setRestrictedIps(config.getIps());
        }
        return ao;
    }

    public List<ExtensionConfig> mapToExtensionConfigs(Collection<ExtensionConfigAO> configs) {
        return configs.stream().map(this::mapToExtensionConfig).toList();
    }

    /**
     * Returns null for a null input, which lets the delete endpoint detect an omitted body. The
     * URL is parsed with URI.create, so a malformed URL raises IllegalArgumentException.
     */
    public ExtensionConfig mapToExtensionConfig(ExtensionConfigAO config) {
        if (config == null) {
            return null;
        }
        Path unixSocket = config.getUnixSocket() != null ? Path.of(config.getUnixSocket()) : null;
        return new ExtensionConfig(unixSocket, URI.create(config.getUrl()), config.getTypes(), config.getRestrictedPorts(), config.getRestrictedIps());
    }

    public ExtensionConfigsPageAO mapToExtensionConfigsPageAO(ExtensionConfigsPage extensionConfigsPage) {
        return new ExtensionConfigsPageAO(
            extensionConfigsPage.getTotal(),
            extensionConfigsPage.getNextPage(),
            mapToExtensionConfigAOs(extensionConfigsPage.getExtensionRegistrations())
        );
    }

}
