/*
 * Drives AdviceDefinitionSubmitter with a WebClient whose exchange function counts requests and
 * answers 200 with "[]", an advice supplier returning an empty list, and a task executor that runs
 * tasks on the calling thread. Each post therefore finishes before the next line runs. A
 * registration that reports a change posts advice, and so does the next registration after an
 * AdviceChangedEvent. A repeated registration with no change posts nothing.
 */
package com.altatro.connector.advice;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.advice.registry.AdviceChangedEvent;
import com.altatro.connector.actions.ExtensionConfigurationUpsertResultResponseExtractor;
import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.shared.connector.api.register.RegistrationResponseV2;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.core.task.support.TaskExecutorAdapter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/** Advice goes to the platform once, and again only when it changed or the agent id changed. */
class AdviceResubmitTest {

  @Test
  void postsAdviceOnlyWhenSomethingChanged() {
    AtomicInteger posts = new AtomicInteger();
    // No network is used; every request is counted, whatever its URL.
    WebClient platform = WebClient.builder().exchangeFunction(request -> {
      posts.incrementAndGet();
      return Mono.just(ClientResponse.create(HttpStatus.OK).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE).body("[]").build());
    }).build();
    // Runnable::run makes submission synchronous, so the post count can be checked right after
    // each event.
    AdviceDefinitionSubmitter submitter = new AdviceDefinitionSubmitter(List::of, platform, new TaskExecutorAdapter(Runnable::run), new ExtensionConfigurationUpsertResultResponseExtractor());
    UUID agentId = UUID.randomUUID();

    // The first registration reports a change and posts (count 1); the second reports none and
    // adds nothing.
    submitter.onRegistrationSuccessEvent(registered(agentId, true));
    submitter.onRegistrationSuccessEvent(registered(agentId, false));
    assertThat(posts).hasValue(1);

    // Together, the change event and the following unchanged registration add exactly one post,
    // for a count of 2.
    submitter.onAdviceChangedEvent(new AdviceChangedEvent());
    submitter.onRegistrationSuccessEvent(registered(agentId, false));
    assertThat(posts).hasValue(2);
  }

  private static RegistrationSuccessEvent registered(UUID agentId, boolean changed) {
    // changed becomes the event's second argument; the response carries the given agent id and an
    // empty list.
    return new RegistrationSuccessEvent(new RegistrationResponseV2(agentId, List.of(), false), changed);
  }
}
