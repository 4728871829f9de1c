/*
 * Checks that the endpoint lists under altatro.agent.discoveries, actions, events and advice, plus
 * extensions.registrations, become extensions. A small context binds only the five properties
 * classes. The test hands those beans to propertyBasedExtensionRegistrator and collects what it
 * emits. All five endpoints arrive together in one set. Each takes its type from the list it came
 * from, and a registrations entry has no type. A url without a scheme must make the context fail
 * to start.
 */
package com.altatro.extensions.registration.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.altatro.actions.ActionProperties;
import com.altatro.advice.kit.AdviceKitAdapterProperties;
import com.altatro.discovery.DiscoveryProperties;
import com.altatro.eventkit.EventKitAdapterProperties;
import com.altatro.extensions.common.configuration.ExtensionKitProperties;
import com.altatro.extensions.common.model.Extension;
import com.altatro.extensions.common.model.ExtensionType;
import com.altatro.extensions.common.model.UsernameAndPassword;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.HttpMethod;

/** The altatro.agent.{discoveries,actions,events,advice}.extensions and extensions.registrations lists. */
class PropertyRegistrationTest {
  private static final String BASE = "http://127.0.0.1:9/";

  /**
   * Enables binding for just these five properties classes, so no other agent beans are created.
   */
  @EnableConfigurationProperties({DiscoveryProperties.class, ActionProperties.class,
      EventKitAdapterProperties.class, AdviceKitAdapterProperties.class, ExtensionKitProperties.class})
  static class Properties {}

  /**
   * Each run starts a fresh context from the property values given to that run.
   */
  private final ApplicationContextRunner runner =
      new ApplicationContextRunner().withUserConfiguration(Properties.class);

  @Test
  void emitsOneExtensionPerListedEndpointWithTheListsType() {
    // The additionalPorts.8081 key binds as the integer 8081 mapped to "health", as the expected
    // Map.of(8081, "health") shows.
    runner.withPropertyValues(
            "altatro.agent.discoveries.extensions[0].url=" + BASE + "discovery",
            "altatro.agent.discoveries.extensions[0].basic.username=user",
            "altatro.agent.discoveries.extensions[0].basic.password=secret",
            "altatro.agent.actions.extensions[0].url=" + BASE + "action",
            "altatro.agent.actions.extensions[0].method=POST",
            "altatro.agent.events.extensions[0].url=" + BASE + "event",
            "altatro.agent.advice.extensions[0].url=" + BASE + "advice",
            "altatro.agent.extensions.registrations[0].url=" + BASE + "any",
            "altatro.agent.extensions.registrations[0].additionalPorts.8081=health")
        .run(context -> {
          // The registrator is built directly from the bound beans. collectList only returns once
          // the stream completes, so this registrator must end after its emissions.
          var emissions = new ExtensionRegistrationConfiguration().propertyBasedExtensionRegistrator(
                  context.getBean(DiscoveryProperties.class), context.getBean(ActionProperties.class),
                  context.getBean(EventKitAdapterProperties.class), context.getBean(AdviceKitAdapterProperties.class),
                  context.getBean(ExtensionKitProperties.class))
              .getExtensions().collectList().block();

          // A single emission holds all five extensions rather than one emission per list.
          assertThat(emissions).hasSize(1);
          // An entry without a method falls back to GET, basic credentials stay null unless given,
          // and additionalPorts defaults to an empty map.
          assertThat(emissions.getFirst())
              .extracting(Extension::type, e -> e.httpEndpointRef().getUrl().toString(), e -> e.httpEndpointRef().getMethod(),
                  e -> e.httpEndpointRef().getBasic(), e -> e.httpEndpointRef().getAdditionalPorts())
              .containsExactlyInAnyOrder(
                  tuple(ExtensionType.DISCOVERY, BASE + "discovery", HttpMethod.GET,
                      new UsernameAndPassword("user", "secret"), Map.of()),
                  tuple(ExtensionType.ACTION, BASE + "action", HttpMethod.POST, null, Map.of()),
                  tuple(ExtensionType.EVENT, BASE + "event", HttpMethod.GET, null, Map.of()),
                  tuple(ExtensionType.ADVICE, BASE + "advice", HttpMethod.GET, null, Map.of()),
                  tuple(null, BASE + "any", HttpMethod.GET, null, Map.of(8081, "health")));
        });
  }

  @Test
  void relativeUrlStopsTheStart() {
    // The url has no scheme, so binding fails and the context does not start.
    runner.withPropertyValues("altatro.agent.discoveries.extensions[0].url=extension/without-scheme")
        .run(context -> assertThat(context).hasFailed());
  }
}
