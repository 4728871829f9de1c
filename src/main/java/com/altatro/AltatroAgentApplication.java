/*
 * Starts the agent: main first writes JVM system properties for the pod namespace, the log level,
 * Netty buffers, Reactor scheduler sizes and the virtual-thread scheduler, then builds and runs
 * the Spring application with this class as its configuration root. The property writes must come
 * before SpringApplication is created so that Spring and the libraries it starts see them. The
 * class turns on auto-configuration without Spring Boot's own user-details, reactive, RSocket and
 * management security setup and without Redis repositories, enables @Async and @Scheduled
 * processing, and imports the agent's feature configurations.
 */
package com.altatro;

import com.altatro.actions.ActionCommonConfiguration;
import com.altatro.advice.kit.configuration.AdviceKitAdapterConfiguration;
import com.altatro.common.AgentUtils;
import com.altatro.configuration.CommonsConfiguration;
import com.altatro.configuration.MicrometerConfiguration;
import com.altatro.configuration.SecurityConfiguration;
import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.connector.configuration.PlatformConnectorConfiguration;
import com.altatro.discovery.DiscoveryCommonConfiguration;
import com.altatro.eventkit.configuration.EventKitAdapterConfiguration;
import com.altatro.extensions.common.configuration.ExtensionKitCommonsConfiguration;
import com.altatro.extensions.registration.configuration.ExtensionRegistrationConfiguration;
import com.altatro.kubernetes.KubernetesClientConfiguration;
import com.altatro.otel.configuration.OpenTelemetryConfiguration;
import com.altatro.preflight.PreflightCommonConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.actuate.autoconfigure.security.reactive.ReactiveManagementWebSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.security.reactive.ReactiveSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.reactive.ReactiveUserDetailsServiceAutoConfiguration;
import org.springframework.boot.autoconfigure.security.rsocket.RSocketSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.util.StringUtils;

@SpringBootConfiguration(proxyBeanMethods = false)
@EnableAutoConfiguration(
    exclude = {
      UserDetailsServiceAutoConfiguration.class,
      ReactiveUserDetailsServiceAutoConfiguration.class,
      RSocketSecurityAutoConfiguration.class,
      ReactiveSecurityAutoConfiguration.class,
      ReactiveManagementWebSecurityAutoConfiguration.class,
      RedisRepositoriesAutoConfiguration.class,
    })
@EnableAsync(proxyTargetClass = true)
@EnableScheduling
@Import({
  ActionCommonConfiguration.class,
  AdviceKitAdapterConfiguration.class,
  CommonsConfiguration.class,
  ConnectivityConfiguration.class,
  PlatformConnectorConfiguration.class,
  EventKitAdapterConfiguration.class,
  ExtensionRegistrationConfiguration.class,
  ExtensionKitCommonsConfiguration.class,
  OpenTelemetryConfiguration.class,
  DiscoveryCommonConfiguration.class,
  KubernetesClientConfiguration.class,
  SecurityConfiguration.class,
  MicrometerConfiguration.class,
  PreflightCommonConfiguration.class,
})
public class AltatroAgentApplication {
  private static final Logger log = LoggerFactory.getLogger(AltatroAgentApplication.class);

  // Every System.setProperty below runs before the SpringApplication is created on the last line;
  // moving that call earlier would let Spring and the libraries it loads start with their defaults
  // instead.
  public static void main(String[] args) {
    // The namespace falls back to "altatro-agent" only when the config param is missing or
    // blank; a value that is already set is left as it is.
    if (!StringUtils.hasText(AgentUtils.getConfigParam("ALTATRO_AGENT_POD_NAMESPACE"))) {
      System.setProperty("ALTATRO_AGENT_POD_NAMESPACE", "altatro-agent");
    }

    // An agent log level only affects com.altatro loggers; blank or missing values keep the
    // default level.
    String sbLogLevel = AgentUtils.getConfigParam("ALTATRO_LOG_LEVEL");
    if (StringUtils.hasText(sbLogLevel)) {
      System.setProperty("logging.level.com.altatro", sbLogLevel);
    }

    // Tune the default netty settings
    System.setProperty("io.netty.availableProcessors", "1");
    // A per-thread recycler capacity of 0 turns off Netty's object recycling pools.
    System.setProperty("io.netty.recycler.maxCapacityPerThread", "0");
    System.setProperty("io.netty.allocator.pageSize", "8192");
    // With a page size of 8192 and a max order of 8, each pooled allocator chunk is 8192 << 8 =
    // 2,097,152 bytes, that is 2 MiB.
    System.setProperty("io.netty.allocator.maxOrder", "8");

    // Calculate number of processors
    var availableProcessors = Runtime.getRuntime().availableProcessors();
    // ensure a number between 2 and 4
    var processors = Math.clamp(availableProcessors, 2, 4);
    // reactor scheduler configuration
    System.setProperty("reactor.schedulers.defaultPoolSize", Integer.toString(processors));
    // Example: on 8 processors the clamp gives 4, so the default pool has 4 threads and bounded
    // elastic allows 20; on 1 processor the floor applies and gives 2 and 10.
    System.setProperty(
        "reactor.schedulers.defaultBoundedElasticSize", Integer.toString(5 * processors));
    // The Reactor Netty I/O worker count is fixed at 4 and does not follow the processor count.
    System.setProperty("reactor.netty.ioWorkerCount", "4");
    // virtual threads configuration
    // ensure a min of 4
    var parallelism = Integer.max(4, availableProcessors);
    // ALTATRO_AGENT_VIRTUAL_THREAD_PARALLELISM overrides the computed value, which is the
    // processor count but at least 4. The log below prints the computed value even when an
    // override is in effect.
    System.setProperty(
        "jdk.virtualThreadScheduler.parallelism",
        AgentUtils.getConfigParam(
            "ALTATRO_AGENT_VIRTUAL_THREAD_PARALLELISM", "%d".formatted(parallelism)));

    // minRunnable is half the computed parallelism, at least 2, and ignores any parallelism
    // override: 16 processors give 16 and 8, while 2 processors give 4 and 2.
    var minRunnable = Integer.max(parallelism / 2, 2);
    System.setProperty(
        "jdk.virtualThreadScheduler.minRunnable",
        AgentUtils.getConfigParam(
            "ALTATRO_AGENT_VIRTUAL_THREAD_MIN_RUNNABLE", "%d".formatted(minRunnable)));
    // As with parallelism, minRunnable is logged as computed, so an
    // ALTATRO_AGENT_VIRTUAL_THREAD_MIN_RUNNABLE override does not show here.
    log.info(
        "Available processors: {}, configured parallelism: {}, configured min runnable: {}",
        availableProcessors,
        parallelism,
        minRunnable);

    // With tracking off, virtual threads created directly through the Thread API are not recorded
    // for thread dumps.
    System.setProperty("jdk.trackAllThreads", "false");

    new SpringApplication(AltatroAgentApplication.class).run(args);
  }
}
