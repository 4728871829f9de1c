/*
 * Wires the action subsystem. It binds ActionProperties and AwsProperties and picks the action
 * state repository based on spring.data.redis.host. It builds the HTTP action kit registry on top
 * of rest operations that use the file forwarder, the AWS account provider and stop retry
 * settings. It registers the parameter translators, which ParameterTranslationService receives as
 * one list. ActionCleanup gets the state repository and a lazy provider of the Action beans, and
 * the registry's action count is published as the attack.loaded gauge.
 */
package com.altatro.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.actions.aws.AwsAccountProvider;
import com.altatro.actions.aws.AwsProperties;
import com.altatro.actions.kit.HttpActionKitFileForwarder;
import com.altatro.actions.kit.HttpActionKitRegistry;
import com.altatro.actions.kit.HttpActionKitRestOperations;
import com.altatro.actions.kit.HttpActionKitRestrictedEndpoints;
import com.altatro.actions.kit.parameters.BitrateParameterTranslator;
import com.altatro.actions.kit.parameters.BooleanParameterTranslator;
import com.altatro.actions.kit.parameters.DurationParameterTranslator;
import com.altatro.actions.kit.parameters.FileParameterTranslator;
import com.altatro.actions.kit.parameters.HeaderParameterTranslator;
import com.altatro.actions.kit.parameters.IntegerParameterTranslator;
import com.altatro.actions.kit.parameters.KeyValueParameterTranslator;
import com.altatro.actions.kit.parameters.ParameterTranslationService;
import com.altatro.actions.kit.parameters.ParameterTranslator;
import com.altatro.actions.kit.parameters.PasswordParameterTranslator;
import com.altatro.actions.kit.parameters.PercentageParameterTranslator;
import com.altatro.actions.kit.parameters.SeparatorParameterTranslator;
import com.altatro.actions.kit.parameters.StringArrayParameterTranslator;
import com.altatro.actions.kit.parameters.StringParameterTranslator;
import com.altatro.actions.kit.parameters.TargetSelectionParameterTranslator;
import com.altatro.actions.state.ActionCleanup;
import com.altatro.actions.state.DelegatingActionExecutionStateRepository;
import com.altatro.actions.state.RedisActionExecutionStateRepository;
import com.altatro.common.SyncedTime;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.extensions.common.service.ExtensionHttpClient;
import com.altatro.extensions.common.service.ExtensionResponseValidationService;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentelemetry.api.OpenTelemetry;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.reactive.function.client.WebClient;

@AutoConfiguration
@EnableConfigurationProperties({ActionProperties.class, AwsProperties.class})
public class ActionCommonConfiguration {
  @Bean
  public ActionCleanup actionCleanup(
      ActionExecutionStateRepository stateRepository,
      ObjectProvider<Action<?, ?>> actionProvider) {
    // ObjectProvider defers the lookup of Action beans until ActionCleanup asks for them, and it
    // can yield every registered Action, whatever its CONFIG and STATE types.
    return new ActionCleanup(stateRepository, actionProvider);
  }

  // Created when spring.data.redis.host is unset or set to the literal NEVER; the qualifier picks
  // the ObjectMapper bean named altatroObjectMapper, as in the other beans here, over any other
  // ObjectMapper in the context.
  @Bean
  @ConditionalOnProperty(
      value = "spring.data.redis.host",
      matchIfMissing = true,
      havingValue = "NEVER")
  public DelegatingActionExecutionStateRepository actionExecutionStateRepository(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper) {
    return new DelegatingActionExecutionStateRepository(objectMapper);
  }

  // With no havingValue, this matches when spring.data.redis.host has any value other than false;
  // the repository then gets the agent identifier service, the string Redis template and the
  // shared mapper.
  @Bean
  @ConditionalOnProperty("spring.data.redis.host")
  public RedisActionExecutionStateRepository redisActionExecutionStateRepository(
      AgentIdentifierService agentIdentifierService,
      StringRedisTemplate redisTemplate,
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper) {
    return new RedisActionExecutionStateRepository(
        agentIdentifierService, redisTemplate, objectMapper);
  }

  @Bean
  public HttpActionKitRegistry httpActionKitRegistry(
      HttpActionKitRestOperations restOperations,
      ApplicationEventPublisher publisher,
      ParameterTranslationService parameterTranslationService,
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
      OpenTelemetry openTelemetry,
      MeterRegistry meterRegistry) {
    HttpActionKitRegistry registry =
        new HttpActionKitRegistry(
            restOperations,
            publisher,
            parameterTranslationService,
            objectMapper,
            openTelemetry);
    // Micrometer holds the registry object only weakly, and it stays reachable because it is also
    // the returned singleton; the size of getAvailableActions is read again each time the gauge is
    // sampled.
    meterRegistry.gauge("attack.loaded", registry, r -> r.getAvailableActions().size());
    return registry;
  }

  @Bean
  public HttpActionKitRestOperations httpActionKitRestOperations(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
      ActionProperties actionProperties,
      ExtensionResponseValidationService extensionResponseValidationService,
      ExtensionHttpClient extensionHttpClient,
      HttpActionKitFileForwarder fileForwarder,
      AwsAccountProvider awsAccountProvider,
      SyncedTime syncedTime,
      ServerProperties server) {
    // The restricted endpoints are derived from this agent's own server port, as read from
    // ServerProperties.
    HttpActionKitRestrictedEndpoints restrictedEndpoints =
        new HttpActionKitRestrictedEndpoints(server.getPort());
    return new HttpActionKitRestOperations(
        objectMapper,
        extensionResponseValidationService,
        extensionHttpClient,
        fileForwarder,
        awsAccountProvider,
        syncedTime,
        restrictedEndpoints,
        actionProperties.getStop().getMaxRetries(),
        actionProperties.getStop().getRetryBackoff());
  }

  @Bean
  public HttpActionKitFileForwarder httpActionKitFileForwarder(WebClient webClient) {
    return new HttpActionKitFileForwarder(webClient);
  }

  @Bean
  public ParameterTranslationService actionKitParameterTranslationService(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
      List<ParameterTranslator> parameterTranslators) {
    // Spring injects every ParameterTranslator bean into this list, including the ones declared
    // below, so declaring a new translator bean is enough to make the service receive it.
    return new ParameterTranslationService(parameterTranslators, objectMapper);
  }

  @Bean
  public BitrateParameterTranslator actionKitBitrateParameterTranslator() {
    return new BitrateParameterTranslator();
  }

  @Bean
  public BooleanParameterTranslator actionKitBooleanParameterTranslator() {
    return new BooleanParameterTranslator();
  }

  @Bean
  public DurationParameterTranslator actionKitDurationParameterTranslator(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper) {
    return new DurationParameterTranslator(objectMapper);
  }

  @Bean
  public IntegerParameterTranslator actionKitIntegerParameterTranslator() {
    return new IntegerParameterTranslator();
  }

  @Bean
  public PasswordParameterTranslator actionKitPasswordParameterTranslator() {
    return new PasswordParameterTranslator();
  }

  @Bean
  public PercentageParameterTranslator actionKitPercentageParameterTranslator() {
    return new PercentageParameterTranslator();
  }

  @Bean
  public StringArrayParameterTranslator actionKitStringArrayParameterTranslator(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper) {
    return new StringArrayParameterTranslator(objectMapper);
  }

  @Bean
  public StringParameterTranslator actionKitStringParameterTranslator() {
    return new StringParameterTranslator();
  }

  @Bean
  public TargetSelectionParameterTranslator targetSelectionParameterTranslator() {
    return new TargetSelectionParameterTranslator();
  }

  @Bean
  public HeaderParameterTranslator actionKitHeaderParameterTranslator() {
    return new HeaderParameterTranslator();
  }

  @Bean
  public SeparatorParameterTranslator actionKitSeparatorParameterTranslator() {
    return new SeparatorParameterTranslator();
  }

  @Bean
  public FileParameterTranslator actionKitFileParameterTranslator() {
    return new FileParameterTranslator();
  }

  @Bean
  public KeyValueParameterTranslator actionKitKeyValueParameterTranslator(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper) {
    return new KeyValueParameterTranslator(objectMapper);
  }

  @Bean
  public AwsAccountProvider awsAccountProvider(AwsProperties awsProperties) {
    // The account id is read once from AwsProperties when this bean is created.
    return new AwsAccountProvider(awsProperties.getAccountId());
  }
}
