/*
 * Checks that HttpActionKitAdapter chooses between two implementations of the same action id by
 * the extension that discovered the target. discover runs the real HttpDiscoveryKitRestOperations
 * against a mocked ExtensionHttpClient that answers with one target "h1". The target therefore
 * gets its "altatro.extension" attribute from the URL of the discovery endpoint. start copies that
 * target's attributes into StartOptions and starts the adapter. The test discovers the same target
 * name once through kitA and once through kitB, then verifies that each start prepared on the
 * matching description.
 */
package com.altatro.actions.kit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.altatro.actions.Action;
import com.altatro.actions.TargetAttribute;
import com.altatro.actions.TargetAttributes;
import com.altatro.actions.kit.parameters.ParameterTranslationService;
import com.altatro.actions.registry.ActionMetadata;
import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.discovery.Target;
import com.altatro.discovery.kit.HttpDiscoveryKitDiscoveryDescription;
import com.altatro.discovery.kit.HttpDiscoveryKitRestOperations;
import com.altatro.discovery.kit.HttpDiscoveryKitRestOperations.DiscoverResponse;
import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;
import com.altatro.shared.connector.api.execution.ExecutionContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.OpenTelemetry;

import jakarta.validation.Validation;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * A target keeps the extension id its discovery came from ("altatro.extension"), and an action with
 * implementations in several extensions runs on the one whose prepare URL gives that id.
 */
class HttpActionKitAdapterTest {
  /**
   * Built the same way as the application's mapper, and shared by the adapter, the parameter
   * service and the StartOptions config.
   */
  private final ObjectMapper mapper = ConnectivityConfiguration.createObjectMapper();
  /**
   * The two roots have the same host name apart from case, and differ in port and path, so the
   * host name alone cannot tell them apart.
   */
  private final HttpEndpointRef kitA =
      HttpEndpointRef.createRoot("GET", "http://Kit-Host:8085/kit");
  private final HttpEndpointRef kitB = HttpEndpointRef.createRoot("GET", "http://kit-host:8086");

  @Test
  void runsTheActionOnTheExtensionThatDiscoveredTheTarget() {
    // Mocked, so no HTTP request is sent; it only records which description each prepare call
    // received.
    HttpActionKitRestOperations rest = mock(HttpActionKitRestOperations.class);
    HttpActionKitDescription onA = implementation(kitA);
    HttpActionKitDescription onB = implementation(kitB);
    // Both descriptions carry the action id "stop-host", and a Set gives neither one precedence,
    // so only the target's attribute can pick one.
    var adapter =
        new HttpActionKitAdapter(
            Set.of(onA, onB),
            rest,
            new ParameterTranslationService(List.of(), mapper),
            mapper,
            OpenTelemetry.noop());

    start(adapter, discover(kitA));
    start(adapter, discover(kitB));

    // verify defaults to exactly one call per description, so a start that prepared on the wrong
    // kit would give one description two calls and fail. same() compares the description by
    // identity, and eq("h1") checks the target name that was passed on.
    verify(rest).prepare(same(onA), any(), eq("h1"), any(), any(), any(), any());
    verify(rest).prepare(same(onB), any(), eq("h1"), any(), any(), any(), any());
  }

  private Target discover(HttpEndpointRef kit) {
    ExtensionHttpClient http = mock(ExtensionHttpClient.class);
    var target = new HttpDiscoveryKitRestOperations.Target("h1", "h1", "host", Map.of());
    // Any URI and method match; the stub only requires the DiscoverResponse type and a HttpHeaders
    // argument, so it answers whichever kit URL the discovery resolves.
    when(http.exchange(any(), any(), eq(DiscoverResponse.class), any(HttpHeaders.class)))
        .thenReturn(ResponseEntity.ok(new DiscoverResponse(List.of(target), null)));
    var validation =
        new ExtensionResponseValidationService(
            Validation.buildDefaultValidatorFactory().getValidator());
    // The discover endpoint is resolved under the kit's root, so the request URL, and with it the
    // extension recorded on the target, carries that kit's origin.
    var discovery =
        new HttpDiscoveryKitDiscoveryDescription(
            "hosts", Duration.ofMinutes(1), kit.resolve("GET", "/discovery/hosts/discover"));

    List<Target> targets =
        new HttpDiscoveryKitRestOperations(mapper, validation, http)
            .discover(discovery, null)
            .targets();

    // Guards the precondition that the adapter test relies on: without the attribute there is
    // nothing to choose an implementation by.
    assertThat(targets).singleElement().matches(t -> t.hasAttribute("altatro.extension"));
    return targets.get(0);
  }

  private void start(HttpActionKitAdapter adapter, Target target) {
    // Each attribute entry becomes one TargetAttribute with the same key and value.
    List<TargetAttribute> attributes =
        target.getAttributes().stream()
            .map(e -> attribute(e.getKey(), e.getValue()))
            .toList();
    // Random execution id, the discovered target's name and attributes, an empty config object, an
    // empty list, a state callback that ignores checkpoints, and a fresh ExecutionContext.
    adapter.start(
        new Action.StartOptions<>(
            UUID.randomUUID(),
            target.getName(),
            new TargetAttributes(attributes),
            mapper.createObjectNode(),
            List.of(),
            state -> {},
            new ExecutionContext()));
  }

  /**
   * The prepare and start endpoints are resolved under the kit's "/actions/stop-host". The
   * remaining endpoints are null, and the metadata id "stop-host" is the same for both kits.
   */
  private static HttpActionKitDescription implementation(HttpEndpointRef kit) {
    var actions = kit.resolve("POST", "/actions/stop-host");
    return new HttpActionKitDescription(
        actions.resolve("stop-host/prepare"),
        actions.resolve("stop-host/start"),
        null,
        null,
        null,
        new ActionMetadata("stop-host"),
        null,
        null);
  }

  /**
   * Minimal anonymous TargetAttribute that carries only a key and a value.
   */
  private static TargetAttribute attribute(String key, String value) {
    return new TargetAttribute() {
      @Override
      public String getKey() {
        return key;
      }

      @Override
      public String getValue() {
        return value;
      }
    };
  }
}
