/*
 * Feeds TargetAttributeSubmitter with registration success events and counts the requests it makes
 * through a WebClient whose exchange function answers 200 OK without any network. The submitter
 * runs its work on a same-thread executor, so every post has been made by the time an event
 * handler returns.
 */
package com.altatro.connector.discovery;

import static org.assertj.core.api.Assertions.assertThat;

import com.altatro.connector.register.RegistrationSuccessEvent;
import com.altatro.shared.connector.api.register.RegistrationResponseV2;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.core.task.support.TaskExecutorAdapter;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/** Target attributes go to the platform on the first registration and again for a new agent id. */
class TargetAttributeResubmitTest {

  @Test
  void resendsUnchangedAttributesOnlyForANewAgentId() {
    AtomicInteger posts = new AtomicInteger();
    // Counts each request and answers with an empty 200, so no server is needed.
    WebClient platform = WebClient.builder().exchangeFunction(request -> {
      posts.incrementAndGet();
      return Mono.just(ClientResponse.create(HttpStatus.OK).build());
    }).build();
    // List::of supplies an empty list, and Runnable::run makes the executor synchronous, so counts
    // can be checked right after each event.
    TargetAttributeSubmitter submitter = new TargetAttributeSubmitter(List::of, platform, new TaskExecutorAdapter(Runnable::run));

    // Two events, both with the changed flag set, give one post each.
    submitter.onRegistrationSuccessEvent(registered(UUID.randomUUID(), true));
    submitter.onRegistrationSuccessEvent(registered(UUID.randomUUID(), true));
    assertThat(posts).hasValue(2);

    // With the changed flag false, nothing is posted even though this UUID differs from the last
    // one; the flag, not a comparison of ids, decides the resend.
    submitter.onRegistrationSuccessEvent(registered(UUID.randomUUID(), false));
    assertThat(posts).hasValue(2);
  }

  private static RegistrationSuccessEvent registered(UUID agentId, boolean changed) {
    return new RegistrationSuccessEvent(new RegistrationResponseV2(agentId, List.of(), false), changed);
  }
}
