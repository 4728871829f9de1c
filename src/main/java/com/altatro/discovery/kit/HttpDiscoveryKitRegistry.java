/*
 * Keeps the discoveries, target types, target attributes and enrichment rules fetched from
 * extensions and serves them through four registry interfaces. updateInfo runs on a fixed delay,
 * 300 seconds unless configured, and again whenever an extension registration update event
 * arrives. Each run calls listAll once, swaps in each collection that changed and publishes that
 * collection's change event. A deletion event filters the discoveries by URL prefix and publishes
 * all four change events. The getters hand out the held collections directly, while
 * getAvailableDiscoveries builds new adapters on every call.
 */
package com.altatro.discovery.kit;

import com.altatro.discovery.Discovery;
import com.altatro.discovery.registry.DiscoveriesChangedEvent;
import com.altatro.discovery.registry.DiscoveryRegistry;
import com.altatro.discovery.registry.TargetAttributeDescription;
import com.altatro.discovery.registry.TargetAttributeRegistry;
import com.altatro.discovery.registry.TargetAttributesChangedEvent;
import com.altatro.discovery.registry.TargetEnrichmentRule;
import com.altatro.discovery.registry.TargetEnrichmentRuleRegistry;
import com.altatro.discovery.registry.TargetEnrichmentRulesChangedEvent;
import com.altatro.discovery.registry.TargetTypeDescription;
import com.altatro.discovery.registry.TargetTypeRegistry;
import com.altatro.discovery.registry.TargetTypesChangedEvent;
import com.altatro.extensions.common.model.ExtensionDeletionEvent;
import com.altatro.extensions.common.model.ExtensionRegistrationUpdateEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
public class HttpDiscoveryKitRegistry implements DiscoveryRegistry,
        TargetTypeRegistry, TargetAttributeRegistry, TargetEnrichmentRuleRegistry {

    /**
     * Starts as an immutable empty set; updateInfo and onAutoDiscoveryDeletion replace it as a
     * whole rather than changing it.
     */
    private Set<HttpDiscoveryKitDiscoveryDescription> discoveries = Collections.emptySet();

    /**
     * Replaced by the collection from listAll whenever the two differ; the same holds for the two
     * fields below.
     */
    private Collection<TargetTypeDescription> targetTypes = new HashSet<>();

    private Collection<TargetAttributeDescription> targetAttributes = new HashSet<>();

    private Collection<TargetEnrichmentRule> targetEnrichmentRules = new HashSet<>();

    private final HttpDiscoveryKitRestOperations restOperations;

    private final ApplicationEventPublisher publisher;

    public HttpDiscoveryKitRegistry(HttpDiscoveryKitRestOperations restOperations, ApplicationEventPublisher publisher) {
        this.restOperations = restOperations;
        this.publisher = publisher;
    }

    /**
     * The event's content is not read; any registration update triggers a full refresh on the
     * thread that delivers the event.
     */
    @EventListener
    public void onAutoDiscoveryUpdate(@SuppressWarnings("unused") ExtensionRegistrationUpdateEvent ignored) {
        updateInfo();
    }

    /**
     * A fixed delay counts from the end of one run to the start of the next, so a slow listAll
     * pushes later runs back; the property is in seconds and defaults to 300.
     */
    @Scheduled(fixedDelayString = "${altatro.agent.discoveries.extensionsFetchIntervalInSeconds:300}", timeUnit = TimeUnit.SECONDS)
    protected void updateInfo() {
        // One listAll per run feeds all four comparisons, so every collection swapped in during a
        // run comes from the same fetch.
        HttpDiscoveryKitRestOperations.IndexResult result = restOperations.listAll();

        // Each collection is replaced and announced only when it changed

        if (!Objects.equals(result.getDiscoveries(), this.discoveries)) {
            log.info("Refreshed {} discovery extensions (discoveries)", result.getDiscoveries().size());
            // The field is replaced before the event is published, so listeners that read the
            // getters while handling the event see the new set.
            this.discoveries = result.getDiscoveries();
            publisher.publishEvent(new DiscoveriesChangedEvent());
        }

        if (!Objects.equals(result.getTargetTypes(), this.targetTypes)) {
            log.info("Refreshed {} discovery extensions (target types)", result.getTargetTypes().size());
            this.targetTypes = result.getTargetTypes();
            publisher.publishEvent(new TargetTypesChangedEvent());
        }

        if (!Objects.equals(result.getTargetAttributes(), this.targetAttributes)) {
            log.info("Refreshed {} discovery extensions (target attributes)", result.getTargetAttributes().size());
            this.targetAttributes = result.getTargetAttributes();
            publisher.publishEvent(new TargetAttributesChangedEvent());
        }

        if (!Objects.equals(result.getTargetEnrichmentRules(), this.targetEnrichmentRules)) {
            log.info("Refreshed {} discovery extensions (target enrichment rules)", result.getTargetEnrichmentRules().size());
            this.targetEnrichmentRules = result.getTargetEnrichmentRules();
            publisher.publishEvent(new TargetEnrichmentRulesChangedEvent());
        }

    }

    @EventListener
    public void onAutoDiscoveryDeletion(ExtensionDeletionEvent event) {
        // Keeps a discovery only if its discover URL does not start with the removed extension's
        // URL; if the removed URL is X, a discovery at X/hosts is dropped.
        discoveries = discoveries.stream().filter(info -> {
            // Objects.toString yields "null" instead of throwing when the removed endpoint has no
            // URL.
            var removedUrl = Objects.toString(event.extension().httpEndpointRef().getUrl());
            var checkUrl = info.getDiscover().getUrl().toString();
            return !checkUrl.startsWith(removedUrl);
        }).collect(Collectors.toSet());
        // Only the discoveries are filtered here; target types, attributes and enrichment rules
        // stay until the next update.
        publisher.publishEvent(new DiscoveriesChangedEvent());
        publisher.publishEvent(new TargetTypesChangedEvent());
        publisher.publishEvent(new TargetAttributesChangedEvent());
        publisher.publishEvent(new TargetEnrichmentRulesChangedEvent());
    }

    @Override
    public List<Discovery> getAvailableDiscoveries() {
        // New adapters are built on every call, so each caller starts with no stored etag, and an
        // adapter's etag lasts only as long as the caller keeps that adapter.
        return discoveries.stream()
                .map(info -> new HttpDiscoveryKitAdapter(info, restOperations))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<TargetTypeDescription> getTargetTypeDescriptions() {
        // Returns the field itself; an update replaces the reference, so a collection already
        // handed out keeps its old contents.
        return targetTypes;
    }

    @Override
    public Collection<TargetAttributeDescription> getTargetAttributeDescriptions() {
        return targetAttributes;
    }

    @Override
    public Collection<TargetEnrichmentRule> getTargetEnrichmentRules() {
        return targetEnrichmentRules;
    }
}
