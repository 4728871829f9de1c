/*
 * Adapts one HTTP discovery description to the Discovery and CustomInterval contracts and sends
 * each run to the shared rest operations. The adapter keeps the etag from the last result and
 * passes it into the next request; clearCache resets it so the next request goes out with a null
 * etag.
 */
package com.altatro.discovery.kit;

import com.altatro.common.AgentUtils;
import com.altatro.discovery.CustomInterval;
import com.altatro.discovery.Discovery;
import com.altatro.discovery.DiscoveryResult;
import com.altatro.extensions.common.model.ExtensionIds;

import java.time.Duration;

public class HttpDiscoveryKitAdapter implements CustomInterval, Discovery {

    private final HttpDiscoveryKitDiscoveryDescription info;
    private final HttpDiscoveryKitRestOperations restOperations;

    /**
     * Null until a result with an etag arrives; only discover and clearCache write it.
     */
    private String etag;

    public HttpDiscoveryKitAdapter(
            HttpDiscoveryKitDiscoveryDescription info,
            HttpDiscoveryKitRestOperations restOperations
    ) {
        this.info = info;
        this.restOperations = restOperations;
    }

    public String getDiscoveryName() {
        // The name joins the description id and the extension id taken from the discover URL with
        // " via ".
        return info.getId() + " via " + ExtensionIds.getExtensionId(info.getDiscover().getUrl());
    }

    // The hash of the description is part of the id, so a changed description yields a new id.
    @Override
    public String getDiscoveryId() {
        // Equal descriptions give the same Lombok-generated hashCode, so the fresh adapters the
        // registry builds for an unchanged description keep the same id.
        return info.getId() + " hash:" + info.hashCode();
    }

    @Override
    public void clearCache() {
        this.etag = null;
    }

    @Override
    public DiscoveryResult discover() {
        // Retry stays on unless the parameter is set to something other than "true", ignoring
        // case; "TRUE" keeps retry, while "false" or "no" turns it off.
        String useRetry = AgentUtils.getConfigParam( "ALTATRO_AGENT_HTTP_DISCOVERY_USE_RETRY", "true");
        DiscoveryResult discoveryResult;
        if( useRetry.equalsIgnoreCase("true")) {
            discoveryResult = restOperations.discoverWithRetry(info, etag);
        } else {
            discoveryResult = restOperations.discover(info, etag);
        }
        // On NOT_MODIFIED the stored etag is kept for the next call. FULL and FAILED results
        // overwrite it, and the shared failed() result has a null etag, so after a failure the
        // next request is sent without one.
        if (!DiscoveryResult.Kind.NOT_MODIFIED.equals(discoveryResult.kind())) {
            etag = discoveryResult.etag();
        }
        return discoveryResult;
    }

    @Override
    public Duration getInterval() {
        return info.getInterval();
    }

    @Override
    public String toString() {
        return "HttpDiscoveryKitAdapter{" +
                info.getId() + ", " +
                info.getDiscover() +
                '}';
    }
}
