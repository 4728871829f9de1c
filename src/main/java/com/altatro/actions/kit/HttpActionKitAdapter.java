/*
 * Exposes a set of HTTP extension implementations of one action as a single Action and routes each
 * execution to one of them. start picks the implementation from the target's extension attribute,
 * checkpoints state, starts periodic metric queries on a scheduled executor, then calls prepare
 * and start over REST. waitForEnd polls status until the action completes, the agent's deadline
 * passes, stop clears the running flag, or the thread is interrupted. stop halts metric collection
 * and calls the stop endpoint. The running flag and the stored metric-query exception are shared
 * between the executing thread, the stopping thread and the metric threads.
 */
package com.altatro.actions.kit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altatro.actions.Action;
import com.altatro.actions.ActionException;
import com.altatro.actions.Kind;
import com.altatro.actions.TimeControl;
import com.altatro.actions.kit.apimodel.StatusResponse;
import com.altatro.actions.kit.parameters.ParameterTranslationService;
import com.altatro.common.ArtifactListener;
import com.altatro.common.ArtifactWriter;
import com.altatro.common.Listeners;
import com.altatro.common.LogListener;
import com.altatro.common.LogWriter;
import com.altatro.common.MetricListener;
import com.altatro.common.MetricsWriter;
import com.altatro.common.Uptime;
import com.altatro.extensions.common.model.ExtensionIds;
import com.altatro.shared.connector.api.execution.MetricQuery;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import jakarta.validation.constraints.NotEmpty;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class HttpActionKitAdapter implements Action<JsonNode, HttpActionKitAdapter.StateWrapper>, ArtifactWriter, MetricsWriter, LogWriter {
  private static final Logger log = LoggerFactory.getLogger(HttpActionKitAdapter.class);
  /**
   * Metric query period used when the chosen implementation sets no queryMetricsInterval.
   */
  public static final Duration DEFAULT_METRIC_RETRIEVAL_INTERVAL = Duration.ofSeconds(5);

  private final Tracer tracer;

  @NotEmpty
  private final Set<HttpActionKitDescription> implementations;
  /**
   * wrapper to expose one implementation via the {@link Action} interface.
   */
  private final HttpActionKitDescription randomImplementation;
  private final HttpActionKitRestOperations restOperations;
  private final ParameterTranslationService parameterTranslationService;
  private final ObjectMapper objectMapper;

  /**
   * Set to true only at the end of start and back to false by stop; waitForEnd polls only while it
   * is true, so a start that throws leaves it false and a later waitForEnd returns immediately.
   */
  private final AtomicBoolean running = new AtomicBoolean();
  /**
   * Holds the latest ActionException from a scheduled metric query, and a later failure overwrites
   * an earlier one; waitForEnd rethrows it on its next loop pass.
   */
  private final AtomicReference<ActionException> asyncQueryException = new AtomicReference<>();

  /**
   * Replaced by the listener setters; each REST call passes whatever value the field holds at that
   * moment.
   */
  private Listeners listeners = Listeners.NOOP;
  /**
   * Created only when the chosen implementation has a metrics endpoint, so it stays null
   * otherwise, which stopMetricCollection checks for.
   */
  private ScheduledExecutorService executor;

  public HttpActionKitAdapter(
    final Set<HttpActionKitDescription> implementations,
    final HttpActionKitRestOperations restOperations,
    final ParameterTranslationService parameterTranslationService,
    final ObjectMapper objectMapper,
    OpenTelemetry openTelemetry) {

    this.implementations = implementations;
    // Drawn once, so getId, getKind, getTimeControl and the other proxied methods report the same
    // implementation for the adapter's whole lifetime.
    this.randomImplementation = getRandomImplementation();
    this.restOperations = restOperations;
    this.parameterTranslationService = parameterTranslationService;
    this.objectMapper = objectMapper;
    this.tracer = openTelemetry.getTracer(HttpActionKitAdapter.class.getName());
  }

  private HttpActionKitDescription getRandomImplementation() {
    // Skips a random count in [0, size) and takes the next element; with three implementations
    // nextInt(3) may return 2, which selects the third in iteration order. An empty set makes
    // nextInt throw IllegalArgumentException.
    return implementations.stream()
      .skip(ThreadLocalRandom.current().nextInt(implementations.size()))
      .findAny()
      .orElseThrow();
  }

  @Override
  public void start(final Action.StartOptions<JsonNode, StateWrapper> options) {
    // find the correct extension to use, with recovery info
    final HttpActionKitDescription implementation = getImplementation(options);
    // base state
    options.stateCheckpoint().accept(new StateWrapper(implementation, null));

    // The checkpoint above records the chosen implementation with a null state, so a stop after a
    // failed prepare still knows the implementation but skips the stop endpoint.
    Span.current().setAttribute("extension.implementation", ExtensionIds.getExtensionId(implementation.getPrepare().getUrl()));

    // start metric collection
    startMetricCollection(implementation, options);

    // we now translate the parameters into the expected type
    JsonNode config = this.parameterTranslationService.translate(
      options.config(),
      implementation.getMetadata().getParameters()
    );

    // prepare
    JsonNode state = restOperations.prepare(implementation, listeners, options.targetName(), options.targetAttributes(), config, options.targetExecutionId(), options.executionContext());
    // The prepared state is checkpointed before start runs, so stop receives it and calls the stop
    // endpoint even if start then fails.
    options.stateCheckpoint().accept(new StateWrapper(implementation, state));

    // start / attack
    JsonNode newState = restOperations.start(implementation, listeners, options.targetExecutionId(), state);
    // A null or JSON-null result from start leaves the prepared state as the latest checkpoint.
    if (newState != null && !newState.isNull()) {
      options.stateCheckpoint().accept(new StateWrapper(implementation, newState));
    }

    // Reached only after prepare and start both succeeded.
    running.set(true);
  }

  /**
   * Routes to the extension named by the target's "altatro.extension" attribute; without target
   * attributes, or if the attribute is blank, the random implementation is used; an unknown
   * extension id throws.
   */
  private HttpActionKitDescription getImplementation(StartOptions<JsonNode, StateWrapper> options) {
    // Absent or empty target attributes go to the else branch, which uses the random
    // implementation.
    if (options.targetAttributes() != null && !options.targetAttributes().isEmpty()) {
      var extensionId = options.targetAttributes().getAttributeValue("altatro.extension").orElse("");
      if (StringUtils.isBlank(extensionId)) {
        // use random (should not happen)
        var logLevel = implementations.size() == 1 ? Level.DEBUG : Level.WARN;
        // With a single implementation the fallback changes nothing, so it is logged at debug
        // level; with several, a warning records that the choice was random.
        log.atLevel(logLevel).log("Will use a random action implementation (extension '{}') for execution ID '{}' and action ID '{}'. Target attribute '{}' not found or blank.",
          ExtensionIds.getExtensionId(randomImplementation.getPrepare().getUrl()),
          options.targetExecutionId(),
          randomImplementation.getId(),
          "altatro.extension"
        );
        return randomImplementation;
      }

      // Compares the extension id derived from each implementation's prepare URL with the
      // attribute value; if several match, findAny may return any of them.
      var implementationMatchingDiscoveryInformation = implementations.stream()
        .filter(i -> ExtensionIds.getExtensionId(i.getPrepare().getUrl()).equals(extensionId)).findAny();
      if (implementationMatchingDiscoveryInformation.isEmpty()) {
        // this situation should not happen either
        throw new ActionException("No extension found with ID '%s' implementing the action '%s'.".formatted(extensionId, randomImplementation.getId()));
      }
      if (log.isDebugEnabled()) {
        log.debug("Found an action implementation matching the discovery information (extension '{}') for execution ID '{}' and action ID '{}'.",
          extensionId,
          options.targetExecutionId(),
          implementationMatchingDiscoveryInformation.get()
        );
      }
      return implementationMatchingDiscoveryInformation.get();
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Will use a random action implementation (extension '{}') for execution ID '{}' and action ID '{}'. No target attribute information found.",
          ExtensionIds.getExtensionId(randomImplementation.getPrepare().getUrl()),
          options.targetExecutionId(),
          randomImplementation.getId()
        );
      }
      return randomImplementation;
    }
  }

  private void startMetricCollection(HttpActionKitDescription implementation, StartOptions<JsonNode, StateWrapper> options) {
    // Without a metrics endpoint, no executor is created and no span is started.
    if (implementation.getQueryMetrics() == null) {
      return;
    }
    // For example, a null interval gives 5 s, so queries run once right away and then at 5 s, 10
    // s, and so on.
    final Duration interval = Objects.requireNonNullElse(implementation.getQueryMetricsInterval(), DEFAULT_METRIC_RETRIEVAL_INTERVAL);

    // The span covers only the scheduling; parentContext carries it into every scheduled query, so
    // their spans nest under it even after it has ended.
    Span parentSpan = tracer.spanBuilder("start_metric_collection")
      .setAttribute("interval", interval.toString())
      .startSpan();
    Context parentContext = Context.current().with(parentSpan);

    // Five core threads; DiscardPolicy silently drops tasks submitted after shutdownNow instead of
    // throwing.
    executor = new ScheduledThreadPoolExecutor(5, new ThreadPoolExecutor.DiscardPolicy());

    // Parameterized implementations get one scheduled task per metric query in the options, each
    // with its own translated config and id. Otherwise a single task runs with an empty object
    // config and a null query id.
    boolean isParameterized = !implementation.getMetadata().getMetricQueryParameters().isEmpty();
    if (isParameterized) {
      for(MetricQuery metricQuery : options.metricQueries()) {
        JsonNode config = objectMapper.valueToTree(metricQuery.getParameters());
        JsonNode translatedConfig = this.parameterTranslationService.translate(config, implementation.getMetadata().getMetricQueryParameters());
        // This first query runs directly on the calling thread, so an ActionException escapes
        // start instead of being stored.
        queryMetrics(implementation, options, translatedConfig, metricQuery.getId());
        // Fixed-rate scheduling: the first repeat comes one interval after the initial call, and a
        // run that takes longer than the interval delays the next one but never overlaps it.
        executor.scheduleAtFixedRate(
          () -> queryMetricsAsync(parentContext, implementation, options, translatedConfig, metricQuery.getId()),
          interval.toMillis(),
          interval.toMillis(),
          TimeUnit.MILLISECONDS
        );
      }
    } else {
      JsonNode config = objectMapper.createObjectNode();
      // Here the first query goes through the async wrapper, so a failure is stored and surfaces
      // in waitForEnd rather than in start.
      queryMetricsAsync(parentContext, implementation, options, config, null);
      executor.scheduleAtFixedRate(
        () -> queryMetricsAsync(parentContext, implementation, options, config, null),
        interval.toMillis(),
        interval.toMillis(),
        TimeUnit.MILLISECONDS
      );
    }

    parentSpan.end();
  }

  private void queryMetricsAsync(Context parentContext, HttpActionKitDescription implementation, StartOptions<JsonNode, StateWrapper> options, JsonNode config, String metricQueryId) {
    // Making the captured context current links the REST calls' spans to start_metric_collection
    // while running on an executor thread.
    try (Scope scope = parentContext.makeCurrent()) {
      try {
        queryMetrics(implementation, options, config, metricQueryId);
      } catch (ActionException e) {
        asyncQueryException.set(e);
      }
    }
  }

  private void queryMetrics(HttpActionKitDescription implementation, StartOptions<JsonNode, StateWrapper> options, JsonNode config, String metricQueryId) {
    restOperations.queryMetrics(implementation,
      listeners,
      options.targetExecutionId(),
      options.targetName(),
      options.targetAttributes(),
      config,
      metricQueryId);
  }

  private void stopMetricCollection() {
    if (executor != null) {
      // shutdownNow interrupts queries in flight and drops pending runs.
      executor.shutdownNow();
    }
  }

  @Override
  public void waitForEnd(final UUID targetExecutionId, final StateWrapper stateWrapper, final Duration maxDuration,
                         final Consumer<StateWrapper> stateCheckpoint) {
    // The implementation is taken from the checkpointed state, so a recovered execution keeps
    // polling the implementation that start chose.
    final HttpActionKitDescription implementation = stateWrapper.implementation();
    JsonNode oldState = stateWrapper.state();

    final Supplier<Boolean> waitingTimer = createWaitingTimer(implementation.getStatusCheckInterval(), maxDuration);

    boolean actionCompleted = false;
    // The loop ends when the timer or status reports completion, when stop clears running, or on
    // interruption, which waitFor re-flags after a broken sleep.
    while (!actionCompleted && running.get() && !Thread.currentThread().isInterrupted()) {
      actionCompleted = waitingTimer.get();
      // Checked after every wait step, so a failure in a background metric query ends the wait by
      // propagating from here.
      if (asyncQueryException.get() != null) {
        throw asyncQueryException.get();
      }
      // Skipped once the timer reports the deadline. If there is no status endpoint at all, only
      // the timer, stop or an interrupt can end the loop.
      if (!actionCompleted && implementation.getStatus() != null) {
        StatusResponse statusResponse = restOperations.status(implementation, listeners, targetExecutionId, oldState);
        JsonNode newState = oldState;
        // A missing or JSON-null state in the response keeps the previous state.
        if (statusResponse.getState() != null && !statusResponse.getState().isNull()) {
          newState = statusResponse.getState();
        }
        // Checkpoints only on change, judged by JsonNode value equality, so identical states are
        // not written again on each poll.
        if (!Objects.equals(oldState, newState)) {
          stateCheckpoint.accept(new StateWrapper(implementation, newState));
          oldState = newState;
        }
        actionCompleted = statusResponse.isCompleted();
      }
    }
  }

  private Supplier<Boolean> createWaitingTimer(Duration interval, Duration maxDuration) {
    // A null status interval defaults to 5 seconds.
    final Duration waitInterval = interval == null ? Duration.ofSeconds(5) : interval;

    // The time control comes from the randomly drawn implementation's metadata, not from the
    // implementation held in the state.
    return switch (getTimeControl()) {
      case BY_AGENT -> {
        if (maxDuration == null) {
          throw new IllegalArgumentException("Time control is set to 'BY_AGENT' but no duration is set.");
        }

        // The deadline is fixed once, when the timer is created, on the Uptime clock.
        final var deadline = Uptime.now().plus(maxDuration);

        yield () -> {
          final Duration remainingTime = Uptime.now().until(deadline);
          if (remainingTime.compareTo(Duration.ZERO) <= 0) {
            return true; // We have reached our deadline
          }

          // Sleeps the shorter of the interval and the remaining time. Example with a 5 s interval
          // and a 12 s maxDuration: the first call sleeps 5 s and returns false, the second sleeps
          // 5 s and returns false, and the third sleeps 2 s and returns true, so status is polled
          // twice.
          HttpActionKitAdapter.waitFor(waitInterval.compareTo(remainingTime) < 0 ? waitInterval : remainingTime);
          // True once the sleep has reached the deadline, in which case waitForEnd skips the
          // status call for that pass.
          return !Uptime.now().isBefore(deadline);
        };
      }
      case BY_ACTION -> () -> {
        // Will just wait and call the status method. The action depends on an actionCompleted=true indication, or
        // the waitForEnd task being cancelled.
        HttpActionKitAdapter.waitFor(waitInterval);
        return false;
      };
      // Any other time control throws as soon as waitForEnd builds its timer.
      default -> throw new UnsupportedOperationException("Actions with time control " + getTimeControl() + " are not supported");
    };
  }

  private static void waitFor(Duration duration) {
    // A null or negative duration returns at once; zero sleeps for no time.
    if (duration == null || duration.isNegative()) {
      return;
    }

    try {
      Thread.sleep(duration.toMillis());
    } catch (InterruptedException e) {
      // Restores the interrupt flag so that waitForEnd's loop condition sees it and exits.
      Thread.currentThread().interrupt();
      log.trace("Interrupted during waitFor");
    }
  }

  @Override
  public void stop(final UUID attackExecutionId, final StateWrapper stateWrapper, boolean canceled) {
    final HttpActionKitDescription implementation = stateWrapper.implementation;
    // Clearing the flag lets a concurrent waitForEnd leave its loop after its current step.
    running.set(false);
    stopMetricCollection();
    // A null state means prepare never checkpointed a result, so the stop endpoint is not called.
    if (implementation.getStop() != null && stateWrapper.state != null) {
      restOperations.stop(implementation, listeners, attackExecutionId, stateWrapper.state(), canceled);
    }
  }

  /*
  Proxied implementation-specific methods
   */

  @Override
  public String getId() {
    // The proxied values come from the randomly drawn implementation, whichever one start routes
    // to.
    return randomImplementation.getId();
  }

  @Override
  public String getTargetType() {
    // Null when the action's metadata declares no target selection.
    if (randomImplementation.getMetadata().getTargetSelection() != null) {
      return randomImplementation.getMetadata().getTargetSelection().getTargetType();
    } else {
      return null;
    }
  }

  @Override
  public Kind getKind() {
    return randomImplementation.getMetadata().getKind();
  }

  @Override
  public TimeControl getTimeControl() {
    return randomImplementation.getMetadata().getTimeControl();
  }

  @Override
  public Class<JsonNode> getConfigClass() {
    return JsonNode.class;
  }

  @Override
  public Class<StateWrapper> getStateClass() {
    return StateWrapper.class;
  }

  @Override
  public void setArtifactListener(final ArtifactListener listener) {
    // The listeners are replaced as a whole; REST calls made afterwards pass the new value.
    this.listeners = this.listeners.withArtifactListener(listener);
  }

  @Override
  public void setMetricsListener(final MetricListener listener) {
    this.listeners = this.listeners.withMetricListener(listener);
  }

  @Override
  public void setLogListener(LogListener logListener) {
    this.listeners = this.listeners.withLogListener(logListener);
  }

  /**
   * Pairs the implementation start chose with the extension's JSON state, so waitForEnd and stop
   * use that same implementation; the state is null until prepare completes.
   */
  public record StateWrapper(HttpActionKitDescription implementation, JsonNode state) {
  }

  @Override
  public String toString() {
    // Sorted so the ids print in a stable order, whatever the set's iteration order.
    var extensionIds = implementations.stream()
      .map(i -> ExtensionIds.getExtensionId(i.getPrepare().getUrl()))
      .sorted()
      .collect(Collectors.joining(", "));

    return "HttpActionKitAdapter{" + getId() + ", " + extensionIds + "}";
  }
}
