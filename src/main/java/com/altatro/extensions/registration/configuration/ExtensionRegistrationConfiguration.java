/*
 * Spring auto-configuration that wires extension registration: one service consumes every
 * registrator bean, and registrators are built here for Kubernetes informers, the registry, YAML
 * config files, agent properties and a stored repository. Kubernetes settings resolve the
 * deprecated autodiscovery properties against the newer autoregistration ones, and the newer one
 * wins when it is non-empty. The repository behind the repository-based registrator is chosen by
 * spring.data.redis.host: Redis when the property is set, a YAML file under the agent state path
 * when it is not.
 */
package com.altatro.extensions.registration.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.altatro.actions.ActionProperties;
import com.altatro.advice.kit.AdviceKitAdapterProperties;
import com.altatro.common.AgentUtils;
import com.altatro.configuration.AgentProperties;
import com.altatro.connector.utils.AgentIdentifierService;
import com.altatro.discovery.DiscoveryProperties;
import com.altatro.eventkit.EventKitAdapterProperties;
import com.altatro.extensions.common.configuration.ExtensionKitProperties;
import com.altatro.extensions.common.model.ExtensionListener;
import com.altatro.extensions.registration.service.ExtensionRegistrationService;
import com.altatro.extensions.registration.service.ExtensionRegistrator;
import com.altatro.extensions.registration.service.configfile.ConfigFileExtensionRegistrator;
import com.altatro.extensions.registration.service.kubernetes.KubernetesExtensionRegistrator;
import com.altatro.extensions.registration.service.kubernetes.KubernetesExtensionRegistratorInformerHolder;
import com.altatro.extensions.registration.service.kubernetes.KubernetesInformerHolder;
import com.altatro.extensions.registration.service.properties.PropertyBasedExtensionRegistrator;
import com.altatro.extensions.registration.service.registry.RegistryExtensionRegistrator;
import com.altatro.extensions.registration.service.repository.ExtensionRegistrationRepository;
import com.altatro.extensions.registration.service.repository.FileSystemExtensionRegistrationRepository;
import com.altatro.extensions.registration.service.repository.RedisExtensionRegistrationRepository;
import com.altatro.extensions.registration.service.repository.RepositoryBasedExtensionRegistrator;
import com.altatro.kubernetes.KubernetesUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.CollectionUtils;

@AutoConfiguration
public class ExtensionRegistrationConfiguration {
  private static final Logger log = LoggerFactory.getLogger(ExtensionRegistrationConfiguration.class);

  /**
   * Spring passes every ExtensionRegistrator bean in the context as the collection, so each
   * registrator bean declared below feeds this service, as do any declared elsewhere.
   */
  @Bean
  ExtensionRegistrationService extensionRegistrationService(Collection<ExtensionRegistrator> extensionRegistrators, Collection<ExtensionListener> listeners, ApplicationEventPublisher publisher) {
    return new ExtensionRegistrationService(extensionRegistrators, listeners, publisher);
  }

  @Bean
  KubernetesExtensionRegistratorInformerHolder kubernetesInformerHolder(
    MeterRegistry meterRegistry,
    KubernetesUtil kubernetesUtil,
    ExtensionKitProperties extensionKitProperties) {
    // Starts from the deprecated autodiscovery namespace, which may be null or empty, and warns
    // whenever it is set, even if the autoregistration value then overrides it.
    String namespaceFilter = extensionKitProperties.getAutodiscovery().getNamespace();
    if (StringUtils.isNotEmpty(namespaceFilter)) {
      log.warn("altatro.agent.extensions.autodiscovery.namespace is deprecated. Please use altatro.agent.extensions.autoregistration.namespace");
    }

    // If a namespace is set in the autoregistration properties, use that configuration.
    if (StringUtils.isNotEmpty(extensionKitProperties.getAutoregistration().getNamespace())) {
      namespaceFilter = extensionKitProperties.getAutoregistration().getNamespace();
    }

    // A null or empty filter is passed on as is when neither property is set.
    return new KubernetesExtensionRegistratorInformerHolder(meterRegistry, kubernetesUtil, namespaceFilter);
  }

  @Bean
  KubernetesExtensionRegistrator kubernetesExtensionAutoDiscovery(
    KubernetesInformerHolder kubernetesInformerHolder,
    @Qualifier("altatroObjectMapper") ObjectMapper objectMapper,
    KubernetesUtil kubernetesUtil,
    ExtensionKitProperties extensionKitProperties) {
    // Each label list follows the namespace rule: the deprecated autodiscovery list is the
    // fallback, and a non-empty autoregistration list replaces it. CollectionUtils.isEmpty treats
    // null like an empty list.
    List<ExtensionKitProperties.Label> matchLabels = extensionKitProperties.getAutodiscovery().getMatchLabels();
    if (!CollectionUtils.isEmpty(matchLabels)) {
      log.warn("altatro.agent.extensions.autodiscovery.matchLabels is deprecated. Please use altatro.agent.extensions.autoregistration.matchLabels");
    }
    if (!CollectionUtils.isEmpty(extensionKitProperties.getAutoregistration().getMatchLabels())) {
      matchLabels = extensionKitProperties.getAutoregistration().getMatchLabels();
    }

    List<ExtensionKitProperties.Label> matchLabelsExclude = extensionKitProperties.getAutodiscovery().getMatchLabelsExclude();
    if (!CollectionUtils.isEmpty(matchLabelsExclude)) {
      log.warn("altatro.agent.extensions.autodiscovery.matchLabelsExclude is deprecated. Please use altatro.agent.extensions.autoregistration.matchLabelsExclude");
    }
    if (!CollectionUtils.isEmpty(extensionKitProperties.getAutoregistration().getMatchLabelsExclude())) {
      matchLabelsExclude = extensionKitProperties.getAutoregistration().getMatchLabelsExclude();
    }

    // Logged after resolution, so the message shows the lists actually handed to the registrator,
    // whichever property they came from.
    if (!CollectionUtils.isEmpty(matchLabels)) {
      log.info("Extension Registration: Using matchLabels '{}'", matchLabels);
    }
    if (!CollectionUtils.isEmpty(matchLabelsExclude)) {
      log.info("Extension Registration: Using matchLabelsExclude '{}'", matchLabelsExclude);
    }

    return new KubernetesExtensionRegistrator(kubernetesInformerHolder, objectMapper, kubernetesUtil, matchLabels, matchLabelsExclude);
  }

  @Bean
  RegistryExtensionRegistrator registryExtensionRegistrator() {
    return new RegistryExtensionRegistrator();
  }

  @Bean
  ConfigFileExtensionRegistrator configFileExtensionRegistrator(
    @Qualifier("altatroYamlMapper") YAMLMapper yamlMapper
  ) {
    // The setting may hold several directories; when it is absent, the single default directory is
    // used.
    String rawPaths = AgentUtils.getConfigParam("ALTATRO_AGENT_EXTENSIONS_CONFIG_PATH", "/etc/altatro/extensions.d");
    // Splits on commas and colons, strips blanks and drops empty pieces, so " /a, /b:/c,," gives
    // the three paths /a, /b and /c.
    Path[] paths = Arrays.stream(rawPaths.split("[,:]"))
      .map(String::strip)
      .filter(s -> !s.isEmpty())
      .map(Paths::get).toArray(Path[]::new);
    return new ConfigFileExtensionRegistrator(yamlMapper, paths);
  }

  @Bean
  PropertyBasedExtensionRegistrator propertyBasedExtensionRegistrator(
    DiscoveryProperties discoveryProperties,
    ActionProperties actionProperties,
    EventKitAdapterProperties eventKitAdapterProperties,
    AdviceKitAdapterProperties adviceKitAdapterProperties,
    ExtensionKitProperties extensionKitProperties) {
    // Gathers the extension lists from the discovery, action, event-kit and advice-kit properties
    // plus the generic registrations, so extensions can be declared statically in agent
    // configuration.
    return new PropertyBasedExtensionRegistrator(
      discoveryProperties.getExtensions(),
      actionProperties.getExtensions(),
      eventKitAdapterProperties.getExtensions(),
      adviceKitAdapterProperties.getExtensions(),
      extensionKitProperties.getRegistrations());
  }

  /**
   * Created when spring.data.redis.host is missing or set to NEVER, so an agent without a Redis
   * host keeps registrations in a local file.
   */
  @Bean
  @ConditionalOnProperty(value = "spring.data.redis.host", matchIfMissing = true, havingValue = "NEVER")
  FileSystemExtensionRegistrationRepository fileSystemExtensionRegistrationRepository(
    AgentProperties properties,
    @Qualifier("altatroYamlMapper") YAMLMapper yamlMapper) {
    // With a state path of /var/lib/agent, the file is /var/lib/agent/extensions/extensions.yml.
    Path repositoryFilePath = Path.of(properties.getState().getPath(), "extensions", "extensions.yml");
    return new FileSystemExtensionRegistrationRepository(repositoryFilePath, yamlMapper);
  }

  /**
   * Created whenever spring.data.redis.host is present and not false, keeping registrations in
   * Redis instead of the local file.
   */
  @Bean
  @ConditionalOnProperty("spring.data.redis.host")
  RedisExtensionRegistrationRepository redisExtensionRegistrationRepository(
    AgentIdentifierService agentIdentifierService,
    StringRedisTemplate redisTemplate,
    @Qualifier("altatroObjectMapper") ObjectMapper objectMapper) {
    return new RedisExtensionRegistrationRepository(agentIdentifierService, redisTemplate, objectMapper);
  }

  /**
   * Takes whichever repository bean the Redis property selected, together with a fixed 30 second
   * Duration.
   */
  @Bean
  RepositoryBasedExtensionRegistrator repositoryBasedExtensionRegistrator(ExtensionRegistrationRepository extensionRegistrationRepository) {
    return new RepositoryBasedExtensionRegistrator(extensionRegistrationRepository, Duration.ofSeconds(30));
  }
}
