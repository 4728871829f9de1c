/*
 * Spring Boot auto-configuration that wires the connector's beans: clock sync, agent identity and
 * registration, target discovery, filtering and submission, HTTP handlers over the registries,
 * action and preflight runners, experiment messaging, and log, metrics and artifact senders. Most
 * beans are constructed from other beans and then receive values from ConnectorConfig or
 * TargetSubmissionProperties through setters. The shared WebClient, MeterRegistry, application
 * task executor and upsert response extractor are injected into many beans. Spring orders bean
 * creation by these parameter dependencies, not by method order. The isRegisterEnabled flag
 * governs both the clock choice and whether the registration task is enabled.
 */
package com.altatro.connector.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.actions.ActionExecutionStateRepository;
import com.altatro.actions.registry.ActionRegistry;
import com.altatro.advice.registry.AdviceDefinitionRegistry;
import com.altatro.common.SyncedTime;
import com.altatro.configuration.AgentProperties;
import com.altatro.connector.actions.ActionRunner;
import com.altatro.connector.actions.ActionSubmitter;
import com.altatro.connector.actions.ActionsHttpHandler;
import com.altatro.connector.actions.ArtifactSender;
import com.altatro.connector.actions.ExtensionConfigurationUpsertResultResponseExtractor;
import com.altatro.connector.actions.MetricsSender;
import com.altatro.connector.advice.AdviceDefinitionSubmitter;
import com.altatro.connector.advice.AdviceHttpHandler;
import com.altatro.connector.agent.AgentLogService;
import com.altatro.connector.agent.ServerSyncedTime;
import com.altatro.connector.discovery.DiscoveryHttpHandler;
import com.altatro.connector.discovery.DiscoveryManager;
import com.altatro.connector.discovery.TargetAttributeSubmitter;
import com.altatro.connector.discovery.TargetEnrichmentRuleHttpHandler;
import com.altatro.connector.discovery.TargetEnrichmentRuleSubmitter;
import com.altatro.connector.discovery.TargetPostProcessorsRegistry;
import com.altatro.connector.discovery.TargetSubmissionProperties;
import com.altatro.connector.discovery.TargetSubmitOperations;
import com.altatro.connector.discovery.TargetSubmitter;
import com.altatro.connector.discovery.TargetTypeHttpHandler;
import com.altatro.connector.discovery.TargetTypeSubmitter;
import com.altatro.connector.discovery.attributefilter.AttributeFilter;
import com.altatro.connector.discovery.attributefilter.CompositeAttributeFilter;
import com.altatro.connector.discovery.attributefilter.ContainerShaImageNameFilter;
import com.altatro.connector.discovery.attributefilter.KeyAttributeFilter;
import com.altatro.connector.discovery.internal.CommonAgentTargetAttributesPostProcessor;
import com.altatro.connector.discovery.internal.CommonTargetAttributesPostProcessor;
import com.altatro.connector.experiment.ExperimentExecutionClient;
import com.altatro.connector.experiment.ExperimentLivenessCheck;
import com.altatro.connector.experiment.ExperimentLogSender;
import com.altatro.connector.experiment.ExperimentMessageHandler;
import com.altatro.connector.files.PlatformFileDownloadProxyController;
import com.altatro.connector.preflight.PreflightActionSubmitter;
import com.altatro.connector.preflight.PreflightHttpHandler;
import com.altatro.connector.register.AgentCommandFacade;
import com.altatro.connector.register.AgentMetadataSubmitter;
import com.altatro.connector.register.AgentRegistrator;
import com.altatro.connector.register.RegistrationTask;
import com.altatro.connector.rsocket.PlatformRSocketRequester;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.discovery.Target;
import com.altatro.discovery.TargetPostProcessor;
import com.altatro.discovery.registry.DiscoveryRegistry;
import com.altatro.discovery.registry.TargetAttributeRegistry;
import com.altatro.discovery.registry.TargetEnrichmentRuleRegistry;
import com.altatro.discovery.registry.TargetTypeRegistry;
import com.altatro.kubernetes.KubernetesUtil;
import com.altatro.preflight.PreflightActionRunner;
import com.altatro.preflight.registry.PreflightActionRegistry;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentelemetry.api.OpenTelemetry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Registered as auto-configuration; the listed properties classes become injectable beans, which
 * is how TargetSubmissionProperties reaches targetSubmitOperations and targetSubmitter below.
 */
@AutoConfiguration
@EnableConfigurationProperties({AgentAuthProperties.class, TargetSubmissionProperties.class})
public class PlatformConnectorConfiguration {

  private static final Logger log = LoggerFactory.getLogger(PlatformConnectorConfiguration.class);

  // Picks the clock that time-dependent beans see: a ServerSyncedTime on the shared WebClient when
  // registration is enabled, otherwise Instant::now, which compiles because SyncedTime has one
  // abstract method compatible with Instant.now().
  @Bean
  public SyncedTime syncedTime(ConnectorConfig config, WebClient webClient, MeterRegistry meterRegistry) {
    if (config.isRegisterEnabled()) {
      return new ServerSyncedTime(webClient, meterRegistry);
    } else {
      log.debug("ServerSyncedTime time disabled");
      return Instant::now;
    }
  }

  // The #{null} default makes redisHost null when spring.data.redis.host is unset, so the
  // identifier check below only applies once a Redis host is configured.
  @Bean
  AgentIdentifierService agentFqdnService(
      @Value("${spring.data.redis.host:#{null}}") String redisHost,
      AgentProperties agentProperties
  ) {
    String agentIdentifier = agentProperties.getIdentifier();
    // With a Redis host set, a null or empty identifier aborts startup; without Redis the
    // identifier is passed through as is, e.g. host unset and identifier null gives new
    // AgentIdentifierService(null).
    if (redisHost != null && (agentIdentifier == null || agentIdentifier.isEmpty())) {
      throw new IllegalStateException("ALTATRO_AGENT_IDENTIFIER is required when using redis as a storage backend. Please set the environment variable ALTATRO_AGENT_IDENTIFIER to a unique value.");
    }
    return new AgentIdentifierService(agentIdentifier);
  }

  // Uses the same AgentIdentifierService bean as the registrator and the experiment client, so all
  // three work with one identifier.
  @Bean
  CommonAgentTargetAttributesPostProcessor agentHostnameTargetPostProcessor(AgentIdentifierService agentIdentifierService) {
    return new CommonAgentTargetAttributesPostProcessor(agentIdentifierService);
  }

  @Bean
  CommonTargetAttributesPostProcessor commonTargetPostProcessor() {
    return new CommonTargetAttributesPostProcessor();
  }

  @Bean
  AgentRegistrator agentRegistrator(
      WebClient webClient,
      AgentIdentifierService agentIdentifierService,
      MeterRegistry meterRegistry,
      ConnectorConfig config
  ) {
    // The error threshold is not a constructor argument, so it is applied from ConnectorConfig
    // right after construction.
    AgentRegistrator agentRegistrator = new AgentRegistrator(webClient, agentIdentifierService, meterRegistry);
    agentRegistrator.setMaxErrorsBeforeAgentIdReset(config.getRegisterMaxErrorsBeforeReset());
    return agentRegistrator;
  }

  @Bean
  TargetPostProcessorsRegistry targetPostProcessorsRegistry(List<TargetPostProcessor> targetPostProcessors) {
    return new TargetPostProcessorsRegistry(targetPostProcessors);
  }

  @Bean
  DiscoveryManager discoveryManager(
      DiscoveryRegistry discoveryRegistry,
      TargetPostProcessorsRegistry targetPostProcessorsRegistry,
      ConnectorConfig config,
      MeterRegistry meterRegistry
  ) {
    // Concurrency is fixed at construction, while the discovery interval is applied through a
    // setter afterwards; both come from ConnectorConfig.
    DiscoveryManager discoveryManager = new DiscoveryManager(
        discoveryRegistry,
        targetPostProcessorsRegistry,
        meterRegistry,
        config.getDiscoveryConcurrency()
    );
    discoveryManager.setInterval(config.getDiscoveryInterval());
    return discoveryManager;
  }


  // Each HTTP handler wraps only the manager or registry it exposes and holds no other
  // collaborators.
  @Bean
  DiscoveryHttpHandler discoveryHttpHandler(DiscoveryManager discoveryManager) {
    return new DiscoveryHttpHandler(discoveryManager);
  }

  @Bean
  TargetTypeHttpHandler targetTypeHttpHandler(TargetTypeRegistry targetTypeRegistry) {
    return new TargetTypeHttpHandler(targetTypeRegistry);
  }

  @Bean
  TargetEnrichmentRuleHttpHandler targetEnrichmentRuleHttpHandler(TargetEnrichmentRuleRegistry targetEnrichmentRuleRegistry) {
    return new TargetEnrichmentRuleHttpHandler(targetEnrichmentRuleRegistry);
  }

  @Bean
  AdviceHttpHandler adviceHttpHandler(AdviceDefinitionRegistry adviceDefinitionRegistry) {
    return new AdviceHttpHandler(adviceDefinitionRegistry);
  }

  @Bean
  ActionsHttpHandler actionsHttpHandler(ActionRegistry actionRegistry) {
    return new ActionsHttpHandler(actionRegistry);
  }

  @Bean
  PreflightHttpHandler preflightHttpHandler(PreflightActionRegistry preflightActionRegistry) {
    return new PreflightHttpHandler(preflightActionRegistry);
  }

  // Takes the qualified altatroObjectMapper rather than any default ObjectMapper;
  // ExperimentMessageHandler uses the same qualifier, so both work with one mapper.
  @Bean
  ActionRunner actionRunner(
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
      ActionRegistry actionRegistry,
      ActionExecutionStateRepository actionExecutionStateRepository,
      MeterRegistry meterRegistry) {
    return new ActionRunner(objectMapper, actionRegistry, actionExecutionStateRepository, meterRegistry);
  }

  @Bean
  PreflightActionRunner preflightactionRunner(
      PreflightActionRegistry preflightActionRegistry,
      MeterRegistry meterRegistry) {
    return new PreflightActionRunner(preflightActionRegistry, meterRegistry);
  }

  // Shares the application task executor and the single
  // ExtensionConfigurationUpsertResultResponseExtractor bean with the target type, enrichment
  // rule, advice and preflight submitters.
  @Bean
  ActionSubmitter actionSubmitter(
      ActionRegistry actionRegistry,
      WebClient webClient,
      AsyncTaskExecutor applicationTaskExecutor,
      ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor) {
    return new ActionSubmitter(
        actionRegistry,
        webClient,
        applicationTaskExecutor,
        extensionConfigurationUpsertResultResponseExtractor
    );
  }

  // Exclude list: built-in Kubernetes patterns unless attributeFilterSkipDefaults is set, then
  // configured excludes appended; include list: configured includes only. Null lists count as
  // empty, e.g. defaults kept plus one configured exclude gives six exclude patterns and no
  // includes.
  @Bean
  AttributeFilter attributeFilter(ConnectorConfig connectorConfig) {
    List<String> excludes = new ArrayList<>();
    // The defaults match io.kubernetes label and annotation keys and three pod label keys for
    // revision, generation and template hashes.
    if (!connectorConfig.isAttributeFilterSkipDefaults()) {
      excludes.add("label.io.kubernetes.**");
      excludes.add("label.annotation.io.kubernetes.**");
      excludes.add("k8s.pod.label.controller-revision-hash");
      excludes.add("k8s.pod.label.pod-template-generation");
      excludes.add("k8s.pod.label.pod-template-hash");
    }
    if (connectorConfig.getAttributeFilterExcludes() != null) {
      excludes.addAll(connectorConfig.getAttributeFilterExcludes());
    }

    List<String> includes = new ArrayList<>();
    if (connectorConfig.getAttributeFilterIncludes() != null) {
      includes.addAll(connectorConfig.getAttributeFilterIncludes());
    }
    // Key patterns and the container image name check are combined into the one AttributeFilter
    // bean used by attributeFilterTargetPostProcessor.
    return new CompositeAttributeFilter(
        new KeyAttributeFilter(excludes, includes),
        new ContainerShaImageNameFilter()
    );
  }

  // Copies each target with only the attributes the filter keeps. Declared after the two common
  // post-processors, so it runs after them and also sees the attributes they add.
  @Bean
  TargetPostProcessor attributeFilterTargetPostProcessor(AttributeFilter attributeFilter) {
    // Builds a new Target with the same type, name and usage and copies only the attributes the
    // filter accepts. The incoming target is not modified, and a target whose attributes are all
    // rejected keeps just those three fields.
    return targets -> targets.map(target -> {
      Target result = new Target(target.getType(), target.getName(), target.getUsage());
      target.getAttributes().forEach((key, value) -> {
        if (attributeFilter.test(key, value)) {
          result.addAttribute(key, value);
        }
      });
      return result;
    });
  }

  @Bean
  TargetSubmitOperations targetSubmitOperations(WebClient webClient, MeterRegistry meterRegistry, TargetSubmissionProperties targetSubmissionProperties) {
    // Chunk size and the attribute count and length logging settings are not constructor
    // arguments, so they are set from TargetSubmissionProperties after construction.
    TargetSubmitOperations targetSubmitOperations = new TargetSubmitOperations(webClient, meterRegistry);
    targetSubmitOperations.setChunkSize(targetSubmissionProperties.getChunkSize());
    targetSubmitOperations.setTargetAttributeCountLog(targetSubmissionProperties.getTargetAttributeCountLog());
    targetSubmitOperations.setTargetAttributeLengthLog(targetSubmissionProperties.getTargetAttributeLengthLog());
    return targetSubmitOperations;
  }

  @Bean
  TargetSubmitter targetSubmitter(
      TargetSubmissionProperties targetSubmit,
      TargetSubmitOperations targetSubmitOperations,
      DiscoveryManager discoveryManager,
      MeterRegistry meterRegistry,
      AsyncTaskExecutor applicationTaskExecutor) {
    // Needs DiscoveryManager besides the submit operations; the acknowledgement timeout comes from
    // the same properties and is set after construction.
    TargetSubmitter targetSubmitter = new TargetSubmitter(
        targetSubmitOperations,
        discoveryManager,
        meterRegistry,
        applicationTaskExecutor
    );
    targetSubmitter.setAckTimeout(targetSubmit.getAckTimeout());
    return targetSubmitter;
  }

  @Bean
  TargetTypeSubmitter targetTypeSubmitter(TargetTypeRegistry targetTypeRegistry, WebClient webClient, AsyncTaskExecutor applicationTaskExecutor, ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor) {
    return new TargetTypeSubmitter(targetTypeRegistry, webClient, applicationTaskExecutor, extensionConfigurationUpsertResultResponseExtractor);
  }

  @Bean
  TargetAttributeSubmitter targetAttributeSubmitter(TargetAttributeRegistry targetAttributeRegistry, WebClient webClient, AsyncTaskExecutor applicationTaskExecutor) {
    return new TargetAttributeSubmitter(targetAttributeRegistry, webClient, applicationTaskExecutor);
  }

  @Bean
  TargetEnrichmentRuleSubmitter targetEnrichmentRuleSubmitter(TargetEnrichmentRuleRegistry targetEnrichmentRuleRegistry, WebClient webClient, AsyncTaskExecutor applicationTaskExecutor, ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor) {
    return new TargetEnrichmentRuleSubmitter(targetEnrichmentRuleRegistry, webClient, applicationTaskExecutor, extensionConfigurationUpsertResultResponseExtractor);
  }

  @Bean
  AdviceDefinitionSubmitter adviceubmitter(AdviceDefinitionRegistry adviceRegistry, WebClient webClient, AsyncTaskExecutor applicationTaskExecutor, ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor) {
    return new AdviceDefinitionSubmitter(adviceRegistry, webClient, applicationTaskExecutor, extensionConfigurationUpsertResultResponseExtractor);
  }

  @Bean
  PreflightActionSubmitter preflightSubmitter(PreflightActionRegistry registry, WebClient webClient, AsyncTaskExecutor applicationTaskExecutor, ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor) {
    return new PreflightActionSubmitter(registry, webClient, applicationTaskExecutor, extensionConfigurationUpsertResultResponseExtractor);
  }

  // getIfAvailable yields null when no BuildProperties bean exists, so the submitter then receives
  // null build info; the experiment client and message handler get build info the same way.
  @Bean
  AgentMetadataSubmitter agentMetadataSubmitter(
      WebClient webClient,
      AgentLogService agentLogService,
      KubernetesUtil kubernetesUtil,
      ObjectProvider<BuildProperties> build,
      AsyncTaskExecutor applicationTaskExecutor,
      MeterRegistry meterRegistry,
      ApplicationEventPublisher publisher
  ) {
    return new AgentMetadataSubmitter(
        webClient,
        agentLogService,
        kubernetesUtil,
        build.getIfAvailable(),
        applicationTaskExecutor,
        meterRegistry,
        publisher
    );
  }

  // Both intervals, the max backoff and the enabled flag come from ConnectorConfig; enabled uses
  // the same isRegisterEnabled flag that chooses between ServerSyncedTime and the local clock.
  @Bean
  RegistrationTask registrationTask(
      ConnectorConfig config,
      AgentRegistrator agentRegistrator,
      ApplicationEventPublisher publisher) {
    RegistrationTask task = new RegistrationTask(agentRegistrator, publisher);
    task.setRegisterInterval(config.getRegisterInterval());
    task.setRegisterIntervalPendingCommands(config.getRegisterIntervalPendingCommands());
    task.setMaxBackoff(config.getRegisterMaxBackoff());
    task.setEnabled(config.isRegisterEnabled());
    return task;
  }

  // Collects the experiment client, the log service, the submitters built above and the task
  // executor into one object.
  @Bean
  AgentCommandFacade agentCommandFacade(
      ExperimentExecutionClient experimentExecutionClient,
      AgentLogService agentLogService,
      TargetSubmitter targetSubmitter,
      ActionSubmitter actionSubmitter,
      TargetTypeSubmitter targetTypeSubmitter,
      TargetEnrichmentRuleSubmitter targetEnrichmentRuleSubmitter,
      AdviceDefinitionSubmitter adviceDefinitionSubmitter,
      PreflightActionSubmitter preflightActionSubmitter,
      AsyncTaskExecutor applicationTaskExecutor
  ) {
    return new AgentCommandFacade(
        experimentExecutionClient,
        agentLogService,
        targetSubmitter,
        actionSubmitter,
        targetTypeSubmitter,
        targetEnrichmentRuleSubmitter,
        adviceDefinitionSubmitter,
        preflightActionSubmitter,
        applicationTaskExecutor
    );
  }

  // The log service and ExperimentExecutionClient take the same PlatformRSocketRequester.Builder
  // bean.
  @Bean
  AgentLogService agentLogSubmitter(PlatformRSocketRequester.Builder requesterBuilder) {
    return new AgentLogService(requesterBuilder);
  }

  // Needs the message handler, liveness check and identifier service beans, so Spring creates
  // those before the client.
  @Bean
  ExperimentExecutionClient experimentExecutionClient(
      ExperimentMessageHandler experimentMessageHandler,
      PlatformRSocketRequester.Builder requesterBuilder,
      ExperimentLivenessCheck experimentLivenessCheck,
      OpenTelemetry openTelemetry,
      ObjectProvider<BuildProperties> buildProperties,
      AgentIdentifierService agentIdentifierService
  ) {
    return new ExperimentExecutionClient(
        experimentMessageHandler,
        requesterBuilder,
        experimentLivenessCheck,
        openTelemetry,
        buildProperties.getIfAvailable(),
        agentIdentifierService
    );
  }

  @Bean
  ExperimentLivenessCheck experimentLivenessCheck(WebClient webClient, MeterRegistry meterRegistry) {
    return new ExperimentLivenessCheck(webClient, meterRegistry);
  }

  // ConditionalOnMissingBean makes this a fallback: if the application defines its own
  // ExperimentMessageHandler, this one is not created and the experiment client receives that one
  // instead.
  @Bean
  @ConditionalOnMissingBean
  ExperimentMessageHandler experimentMessageHandler(
      ActionRunner actionRunner,
      PreflightActionRunner preflightActionRunner,
      ExperimentLogSender experimentLogSender,
      ArtifactSender artifactSender,
      MetricsSender metricsSender,
      @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
      OpenTelemetry openTelemetry,
      ObjectProvider<BuildProperties> buildProperties,
      KubernetesUtil kubernetesUtil
  ) {
    return new ExperimentMessageHandler(
        actionRunner,
        preflightActionRunner,
        experimentLogSender,
        artifactSender,
        metricsSender,
        objectMapper,
        openTelemetry,
        buildProperties.getIfAvailable(),
        kubernetesUtil
    );
  }

  // The log, metrics and artifact senders each take only the shared WebClient and are injected
  // into ExperimentMessageHandler.
  @Bean
  ExperimentLogSender experimentLogSender(WebClient webClient) {
    return new ExperimentLogSender(webClient);
  }

  @Bean
  MetricsSender actionMetricsSender(
      WebClient webClient
  ) {
    return new MetricsSender(webClient);
  }

  @Bean
  ArtifactSender actionArtifactSender(
      WebClient webClient) {
    return new ArtifactSender(webClient);
  }

  // Static, so Spring can create this BeanFactoryPostProcessor without first instantiating the
  // configuration class; a placeholder such as a Value expression with no property and no default
  // then stops the context from starting.
  @Bean
  static PropertySourcesPlaceholderConfigurer propertyPlaceholderConfigurer() {
    PropertySourcesPlaceholderConfigurer pspc = new PropertySourcesPlaceholderConfigurer();
    pspc.setIgnoreUnresolvablePlaceholders(false);  // Fail on unresolvable placeholders
    return pspc;
  }

  // One extractor instance, shared by the action, target type, enrichment rule, advice and
  // preflight submitters.
  @Bean
  ExtensionConfigurationUpsertResultResponseExtractor extensionConfigurationUpsertResultResponseExtractor() {
    return new ExtensionConfigurationUpsertResultResponseExtractor();
  }

  // The download proxy controller only needs the shared WebClient.
  @Bean
  PlatformFileDownloadProxyController platformFileDownloadProxyController(WebClient webClient) {
    return new PlatformFileDownloadProxyController(webClient);
  }

}
