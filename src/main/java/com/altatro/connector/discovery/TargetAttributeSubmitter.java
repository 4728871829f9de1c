/*
 * Posts the registry's target attribute descriptions to the server's /agent/targets/attributes
 * endpoint after a successful registration. It does so only when the registration changed or the
 * descriptions changed since the last successful post. Change events just record an uptime stamp.
 * The post itself runs on an executor through an async item processor, so the listener does not
 * block on HTTP. A failed post leaves the submission stamp untouched, so the next registration
 * tries again.
 */
package com.altatro.connector.discovery;

import com.altatro.common.Uptime;
import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.connector.utils.AsyncItemProcessor;
import com.altatro.discovery.registry.TargetAttributeDescription;
import com.altatro.discovery.registry.TargetAttributeRegistry;
import com.altatro.discovery.registry.TargetAttributesChangedEvent;
import com.altatro.shared.connector.api.discovery.targetattributes.SubmitTargetAttributeDescriptionRequest;

import java.util.Collection;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

public class TargetAttributeSubmitter {

    private static final Logger log = LoggerFactory.getLogger(TargetAttributeSubmitter.class);

    private final TargetAttributeRegistry registry;

    private final WebClient webClient;

    /**
     * MapStruct's generated implementation of the nested mapper interface, looked up by naming
     * convention.
     */
    private final TargetAttributesMapper mapper = Mappers.getMapper(TargetAttributesMapper.class);

    /**
     * Volatile because the change stamp is written by event listeners and the submission stamp by
     * the executor thread, while the registration listener reads both.
     */
    private volatile Uptime lastTargetAttributeChange = null;
    private volatile Uptime lastTargetAttributeSubmitted = null;

    private final AsyncItemProcessor<RegistrationSuccessEvent> processor;

    public TargetAttributeSubmitter(TargetAttributeRegistry registry, WebClient webClient, AsyncTaskExecutor executor) {
        this.registry = registry;
        this.webClient = webClient;
        // The queued event is only logged; each processed item triggers a full submission of the
        // current descriptions.
        this.processor = new AsyncItemProcessor<>(executor, event -> {
            log.trace("processing event: {} and submitting Target Attributes", event);
            submitTargetAttributes();
        });

    }

    @EventListener
    public void onRegistrationSuccessEvent(RegistrationSuccessEvent event) {
        // Queueing hands the post to the executor, so this listener returns without waiting for
        // the server.
        if (event.changed() || targetAttributesChanged()) {
            this.processor.add(event);
        }
    }

    @EventListener
    public void onTargetAttributesChanged(TargetAttributesChangedEvent event) {
        this.lastTargetAttributeChange = Uptime.now();
    }

    void submitTargetAttributes() {
        // Taken before the attributes are read, so a change arriving meanwhile counts as newer.
        Uptime submissionTs = Uptime.now();
        Collection<TargetAttributeDescription> targetAttributeDescriptions = this.registry.getTargetAttributeDescriptions();
        log.trace("Submitting attributes");

        try {
            webClient.post()
                    .uri(uriBuilder -> uriBuilder.path("/agent/targets/attributes").build())
                    .body(BodyInserters.fromValue(createRequest(targetAttributeDescriptions)))
                    .retrieve()
                    .bodyToMono(Void.class)
                    .block();

            log.debug("Successfully submitted available target attributes");
            // Stored only after a successful post, so it marks the attribute state the server has
            // confirmed.
            this.lastTargetAttributeSubmitted = submissionTs;
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    private SubmitTargetAttributeDescriptionRequest createRequest(Collection<TargetAttributeDescription> targetAttributeDescriptions) {
        return new SubmitTargetAttributeDescriptionRequest(
                targetAttributeDescriptions.stream()
                        .map(mapper::mapTargetAttributeDescription)
                        .collect(Collectors.toSet())
        );
    }

    private void handleError(Throwable ex) {
        // HTTP 429 is logged only at debug level. Other failures are warnings, with the stack
        // trace included only when debug logging is on.
        if (ex instanceof WebClientResponseException.TooManyRequests) {
            log.debug("Too many registration requests to server, retrying next time.");
        } else if (log.isDebugEnabled()) {
            log.warn("Failed to submit target attributes", ex);
        } else {
            log.warn("Failed to submit target attributes: {}", ex.getMessage());
        }
    }

    private boolean targetAttributesChanged() {
        // For example: nothing submitted yet gives true; a change at uptime 50s after a submission
        // at 40s gives true; a submission at 60s after that change gives false.
        return lastTargetAttributeSubmitted == null || (lastTargetAttributeChange != null && lastTargetAttributeChange.isAfter(lastTargetAttributeSubmitted));
    }

    /**
     * MapStruct generates the implementation of this interface at build time.
     */
    @Mapper
    public interface TargetAttributesMapper {
        com.altatro.shared.connector.api.discovery.targetattributes.TargetAttributeDescription mapTargetAttributeDescription(
                TargetAttributeDescription targetAttributeDescription
        );
    }

}
