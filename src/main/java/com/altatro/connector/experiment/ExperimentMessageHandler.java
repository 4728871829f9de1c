/*
 * Handles the agent side of one experiment execution conversation with the platform. handleConnect
 * starts agent log forwarding and enrolls, then handleMessage routes each incoming message:
 * preparation messages prepare actions and run preflight actions, execute messages start action
 * executions, and terminal messages stop every started step and close the conversation. Preflight
 * outcomes collect in a concurrent map that a virtual checker thread polls before reporting
 * prepared or failed. handleError and handleComplete end the conversation from the transport side
 * through terminate, which always stops agent log forwarding. Each started action and preflight
 * action gets an OpenTelemetry span, which its listener ends.
 */
package com.altatro.connector.experiment;

import static com.instana.sdk.annotation.Span.Type.ENTRY;
import static com.altatro.common.CancelReason.CANCELED_BY_PLATFORM;
import static com.altatro.common.CancelReason.COMMUNICATION_ERROR;
import static com.altatro.common.CancelReason.EXPERIMENT_LIVENESS_CHECK_FAILED;
import static com.altatro.shared.connector.api.execution.PreflightActionResult.PreflightActionOutcome.CANCELED;
import static com.altatro.shared.connector.api.execution.PreflightActionResult.PreflightActionOutcome.COMPLETED;
import static com.altatro.shared.connector.api.execution.PreflightActionResult.PreflightActionOutcome.ERRORED;
import static com.altatro.shared.connector.api.execution.PreflightActionResult.PreflightActionOutcome.FAILED;
import static com.altatro.shared.connector.api.execution.PreflightActionResult.PreflightActionOutcome.INITIALIZED;
import static com.altatro.shared.connector.api.execution.PreflightActionResult.PreflightActionOutcome.STARTED;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.instana.sdk.annotation.Span;
import com.instana.sdk.support.SpanSupport;
import com.altatro.actions.Action;
import com.altatro.actions.ActionException;
import com.altatro.actions.ActionExecution;
import com.altatro.actions.ActionExecutionListener;
import com.altatro.common.ArtifactWriter;
import com.altatro.common.CancelReason;
import com.altatro.common.LogWriter;
import com.altatro.common.MetricsWriter;
import com.altatro.connector.actions.ActionRunner;
import com.altatro.connector.actions.ArtifactSender;
import com.altatro.connector.actions.MetricsSender;
import com.altatro.kubernetes.KubernetesUtil;
import com.altatro.preflight.PreflightActionException;
import com.altatro.preflight.PreflightActionExecution;
import com.altatro.preflight.PreflightActionExecutionListener;
import com.altatro.preflight.PreflightActionRunner;
import com.altatro.shared.connector.api.execution.ExecuteAction;
import com.altatro.shared.connector.api.execution.ExecutePreflightAction;
import com.altatro.shared.connector.api.execution.ExperimentExecutionCanceled;
import com.altatro.shared.connector.api.execution.ExperimentExecutionErrored;
import com.altatro.shared.connector.api.execution.ExperimentExecutionFailed;
import com.altatro.shared.connector.api.execution.ExperimentExecutionMessage;
import com.altatro.shared.connector.api.execution.ExperimentExecutionSuccessful;
import com.altatro.shared.connector.api.execution.Ping;
import com.altatro.shared.connector.api.execution.Pong;
import com.altatro.shared.connector.api.execution.PreflightActionResult;
import com.altatro.shared.connector.api.execution.PrepareExperimentExecution;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.info.BuildProperties;

/**
 * Holds no per-execution state of its own; all execution state lives on the ExperimentConversation
 * passed into each call, so one handler can serve many conversations.
 */
public class ExperimentMessageHandler {
  private static final Logger log = LoggerFactory.getLogger(ExperimentMessageHandler.class);
  /**
   * Built once in the constructor from the supplied OpenTelemetry instance, named after this
   * class, and used for every action and preflight span.
   */
  private final Tracer tracer;
  private final ActionRunner actionRunner;
  private final PreflightActionRunner preflightActionRunner;
  protected final ExperimentLogSender experimentLogSender;
  protected final ArtifactSender artifactSender;
  protected final MetricsSender metricsSender;
  private final ObjectMapper objectMapper;
  /**
   * May be null, in which case the agent version is reported as "unknown".
   */
  private final BuildProperties buildProperties;
  private final KubernetesUtil kubernetesUtil;

  public ExperimentMessageHandler(
      ActionRunner actionRunner,
      PreflightActionRunner preflightActionRunner,
      ExperimentLogSender experimentLogSender,
      ArtifactSender artifactSender,
      MetricsSender metricsSender,
      ObjectMapper objectMapper,
      OpenTelemetry openTelemetry,
      BuildProperties buildProperties,
      KubernetesUtil kubernetesUtil) {
    this.actionRunner = actionRunner;
    this.preflightActionRunner = preflightActionRunner;
    this.experimentLogSender = experimentLogSender;
    this.artifactSender = artifactSender;
    this.metricsSender = metricsSender;
    this.objectMapper = objectMapper;
    this.tracer = openTelemetry.getTracer(ExperimentMessageHandler.class.getName());
    this.buildProperties = buildProperties;
    this.kubernetesUtil = kubernetesUtil;
  }

  /**
   * Agent log forwarding is started before the enrollment log lines and before enroll, and is only
   * stopped again in terminate.
   */
  public void handleConnect(ExperimentConversation conversation) {
    experimentLogSender.startSendAgentLogs(conversation.getExecutionId(), conversation.getAgentId());

    log.info(
        "Enrolling for experiment execution '{}' - Agent version '{}'",
        conversation.getExecutionId(), getAgentVersion());
    logMyIpAndNodeName();
    conversation.enroll();
  }

  /**
   * Any failure while resolving addresses or the pod node name is caught and logged as a warning,
   * so diagnostics can never prevent enrollment.
   */
  private void logMyIpAndNodeName() {
    try {
      final String myIp = InetAddress.getLocalHost().getHostAddress();
      final String myNodeName = InetAddress.getLocalHost().getHostName();
      log.info("Agent IP is {} and agent node name is {}", myIp, myNodeName);

      final String agentPodNodeName = kubernetesUtil.getAgentPodNodeName();
      // The pod node name is logged only when the Kubernetes helper returns one.
      if (agentPodNodeName != null) {
        log.info("Agent pod is running on node: {}", agentPodNodeName);
      }
    } catch (Exception e) {
      log.warn("Failed to determine my IP and node name", e);
    }

  }

  private String getAgentVersion() {
    return buildProperties != null ? buildProperties.getVersion() : "unknown";
  }

  /**
   * Ping and Pong are logged at trace level to keep the frequent liveness traffic out of debug
   * logs; every other message is logged at debug.
   */
  public void handleMessage(ExperimentConversation conversation, ExperimentExecutionMessage message) {
    if (message instanceof Ping || message instanceof Pong) {
      log.trace("Received message: {}", message);
    } else {
      log.debug("Received message: {}", message);
    }

    // Each branch returns, so exactly one handler runs per message and anything unmatched falls
    // through to the warning at the end.
    if (message instanceof PrepareExperimentExecution execution) {
      handlePrepareExperimentExecution(conversation, execution);
      return;
    }
    if (message instanceof ExecuteAction executeAction) {
      handleExecuteAction(conversation, executeAction);
      return;
    }
    // A successful run passes a null reason, which makes stopAllRunningSteps call stop rather than
    // cancel on each step before the conversation is marked done and closed.
    if (message instanceof ExperimentExecutionSuccessful) {
      stopAllRunningSteps(conversation, null);
      log.info("Experiment execution '{}' successful.", conversation.getExecutionId());
      conversation.done();
      conversation.close();
      return;
    }
    // Failed, errored and canceled outcomes all cancel running steps with CANCELED_BY_PLATFORM;
    // only the log wording from getLogTerm differs between them.
    if (message instanceof ExperimentExecutionFailed
        || message instanceof ExperimentExecutionErrored
        || message instanceof ExperimentExecutionCanceled) {
      log.info(
          "Experiment execution '{}' {}. Stopping now.",
          conversation.getExecutionId(),
          getLogTerm(message.getClass()));
      stopAllRunningSteps(conversation, CANCELED_BY_PLATFORM);
      conversation.done();
      conversation.close();
      return;
    }
    if (message instanceof Ping) {
      log.trace("Received ping from platform for {}. Sending pong now.", conversation.getExecutionId());
      // A pong is not sent on a conversation that has already been closed.
      if (!conversation.isClosed()) {
        conversation.pong();
      }
      return;
    }
    if (message instanceof Pong) {
      conversation.pongReceived();
      log.trace("Received pong from platform for {}.", conversation.getExecutionId());
      return;
    }
    log.warn("Ignoring unknown message of type '{}'.", message.getClass());
  }

  /**
   * Compares exact classes, so any other class, including a subclass of one of the three, yields
   * "stopped".
   */
  private <T extends ExperimentExecutionMessage> String getLogTerm(Class<T> clazz) {
    if (clazz.equals(ExperimentExecutionFailed.class)) {
      return "failed";
    }
    if (clazz.equals(ExperimentExecutionErrored.class)) {
      return "errored";
    }
    if (clazz.equals(ExperimentExecutionCanceled.class)) {
      return "canceled";
    }
    return "stopped";
  }

  /**
   * When preparation returns a failure text the preflight actions are never started; otherwise
   * doPreflightExecution is responsible for reporting prepared or preparation failed.
   */
  private void handlePrepareExperimentExecution(
      ExperimentConversation conversation, PrepareExperimentExecution message) {
    final String failureReasonActions = doPrepareExperimentExecution(message.getActions(), message.getPreflightActions());
    if (failureReasonActions != null) {
      log.warn(
          "Preparation for experiment execution '{}' failed. {}",
          conversation.getExecutionId(),
          failureReasonActions);
      conversation.preparationFailed(failureReasonActions);
      conversation.done();
      conversation.close();
      return;
    }

    doPreflightExecution(conversation, message.getPreflightActions());
  }

  /**
   * Reports back in one of two ways: immediately with prepared() when there is nothing to run, or
   * later from the checker thread once every result has stopped running.
   */
  private void doPreflightExecution(ExperimentConversation conversation, List<ExecutePreflightAction> preflightActions) {

    // Initialize the results map
    final Map<UUID, PreflightActionResult> results = new ConcurrentHashMap<>();

    // Early return if no preflight actions
    if (preflightActions == null || preflightActions.isEmpty()) {
      // Uses the no-argument prepared(), so no result list is sent when there are no preflight
      // actions.
      log.debug("No preflight actions to execute for experiment execution '{}'", conversation.getExecutionId());
      conversation.prepared();
      return;
    }

    // Start all preflight actions
    preflightActions.forEach(
        action -> this.handlePreflightAction(conversation, action, results));

    // Start a separate thread to check results asynchronously
    final var thread = Thread.ofVirtual()
        .name("preflight-action-checker-" + conversation.getExecutionId())
        .start(() -> {
          // Wait for all preflight actions to complete
          while (results.values().stream().anyMatch(PreflightActionResult::isRunning)
              && !Thread.currentThread().isInterrupted()) {
            // Polls every 250 ms; the loop ends when no entry reports isRunning or the thread is
            // interrupted.
            try {
              //noinspection BusyWait
              Thread.sleep(250);
            } catch (InterruptedException e) {
              log.debug("Interrupted while waiting for preflight actions to finish for experiment execution '{}'",
                  conversation.getExecutionId());
              Thread.currentThread().interrupt();
              break;
            }
          }

          // An interrupt raised inside sleep is re-set above, so this check sees every interrupt
          // and skips reporting.
          if (Thread.interrupted()) {
            // Thread.interrupted() also clears the flag, and the checker returns without telling
            // the conversation anything.
            log.debug("Preflight action checker interrupted");
            return;
          }

          // All preflight actions have completed at this point
          List<PreflightActionResult> resultList = results.values().stream().toList();

          // Check for errors
          if (resultList.stream().anyMatch(r -> r.getResult() == ERRORED)) {
            // Errors are checked before failures, so a mix of one ERRORED and one FAILED result is
            // reported as "Preflight action errored"; the full result list is sent either way.
            conversation.preparationFailed("Preflight action errored", resultList);
            conversation.done();
            conversation.close();
            return;
          }

          // Check for failures
          if (resultList.stream().anyMatch(r -> r.getResult() == FAILED)) {
            // The conversation is marked done and closed after a failed preflight, as with an
            // errored one.
            conversation.preparationFailed("Preflight action failed", resultList);
            conversation.done();
            conversation.close();
            return;
          }

          // Everything was successful
          conversation.prepared(resultList);
        });

    // The checker thread is stored on the conversation after it has started, so it may already be
    // polling by the time this line runs.
    conversation.setPreflightCheckerThread(thread);
  }

  /**
   * Returns null when every action prepared, or a text starting "Failed to prepare." built from
   * the first exception, at which point the remaining actions are skipped.
   */
  protected String doPrepareExperimentExecution(List<ExecuteAction> actions, List<ExecutePreflightAction> preflightActions) {
    for (ExecuteAction action : actions) {
      try {
        this.actionRunner.prepareActions(action.getActionId(), action.getActionVersion(), action.getTarget());

        // Preflight preparation runs inside the per-action loop, so with two actions each
        // preflight action is prepared twice, and with an empty action list no preflight action is
        // prepared.
        if (preflightActions != null && !preflightActions.isEmpty()) {
          preflightActions.forEach(
              preflightAction -> this.preflightActionRunner.preparePreflightActions(preflightAction.getPreflightActionExecutionId(), preflightAction.getPreflightActionId(), preflightAction.getPreflightActionVersion())
          );
        }
      } catch (Throwable ex) { // explicit catch throwable to catch any runtime errors
        log.error("Failed to prepare", ex);
        return "Failed to prepare. " + ex.getMessage();
      }
    }
    return null;
  }

  @Span(value = "handleExecuteAction", type = ENTRY)
  protected void handleExecuteAction(ExperimentConversation conversation, ExecuteAction message) {
    final UUID actionExecutionId = message.getActionExecutionId();
    final UUID targetExecutionId = message.getActionTargetExecutionId();
    // The action is registered as started before anything else can fail, so stopAllRunningSteps
    // will later stop or cancel it even if creating or starting the execution throws.
    conversation.addStartedAction(message);

    SpanSupport.annotate("actionId", message.getActionId());
    SpanSupport.annotate("actionVersion", message.getActionVersion());
    if (message.getTarget() != null) {
      SpanSupport.annotate("targetType", message.getTarget().getType());
    }

    // The span is not closed by the try block; only the scope is. It is ended either by one of the
    // listener callbacks or by the catch block below.
    final io.opentelemetry.api.trace.Span span = createExecuteActionSpan(message);
    try (Scope ignore = span.makeCurrent()) {

      final ActionExecution execution =
          actionRunner.createActionExecution(
              targetExecutionId,
              message.getExecutionContext(),
              message.getActionId(),
              message.getTarget(),
              message.getParameters(),
              message.getMetricQueries());

      // Registered before start so that every lifecycle callback, including an immediate start or
      // failure, reaches the conversation and ends the span.
      execution.addListener(
          new ActionExecutionListener() {
            @Override
            public void started() {
              conversation.actionStarted(actionExecutionId, targetExecutionId);
            }

            @Override
            public void completed() {
              span.setAttribute("result", "completed");
              span.end();
              conversation.actionCompleted(actionExecutionId, targetExecutionId);
            }

            @Override
            public void canceled() {
              span.setAttribute("result", "canceled");
              span.end();
              conversation.actionCanceled(actionExecutionId, targetExecutionId);
            }

            @Override
            public void exception(Throwable t) {
              span.recordException(t);
              span.setAttribute("result", "exception");
              span.setStatus(StatusCode.ERROR);
              span.end();
              // An ActionException with status FAILED is reported as a failure; any other status,
              // and any other throwable, is reported as an error.
              if (t instanceof ActionException ae) {
                if (ae.getStatus() == ActionException.Status.FAILED) {
                  conversation.actionFailed(
                      actionExecutionId, targetExecutionId, t.getMessage(), ae.getDetail(), ae.getInstance());
                } else {
                  conversation.actionErrored(
                      actionExecutionId, targetExecutionId, t.getMessage(), ae.getDetail(), ae.getInstance());
                }
              } else {
                // For exceptions that are not ActionException there is no detail or instance, so
                // both are sent as null.
                conversation.actionErrored(actionExecutionId, targetExecutionId, t.getMessage(), null, null);
              }
            }

            @Override
            public void exceptionRollback(Throwable t) {
              span.recordException(t);
              span.setAttribute("result", "exceptionRollback");
              span.setStatus(StatusCode.ERROR);
              span.end();
              if (t instanceof ActionException ae) {
                if (ae.getStatus() == ActionException.Status.FAILED) {
                  conversation.actionFailed(
                      actionExecutionId, targetExecutionId, t.getMessage(), ae.getDetail(), ae.getInstance());
                } else {
                  conversation.actionErrored(
                      actionExecutionId, targetExecutionId, t.getMessage(), ae.getDetail(), ae.getInstance());
                }
              } else {
                // Only non-ActionException rollback errors get the "Action rollback failed: "
                // prefix; ActionException rollback errors are reported with their plain message,
                // as in exception().
                conversation.actionErrored(actionExecutionId, targetExecutionId, "Action rollback failed: " + t.getMessage(), null, null);
              }
            }
          });

      // An action may implement any combination of the three writer interfaces, and each matching
      // sender is hooked up before start so output produced at start is routed.
      final Action<Object, Object> action = execution.getAction();
      if (action instanceof LogWriter writer) {
        experimentLogSender.sendLogs(
            conversation.getExecutionId(), targetExecutionId, writer::setLogListener);
      }
      if (action instanceof ArtifactWriter artifactWriter) {
        this.artifactSender.registerListener(
            conversation.getExecutionId(), targetExecutionId, artifactWriter::setArtifactListener);
      }
      if (action instanceof MetricsWriter metricsWriter) {
        // The metrics sender takes the target execution id as a string, unlike the log and
        // artifact senders, which take the UUID.
        metricsSender.startSendMetrics(
            conversation.getExecutionId(), targetExecutionId.toString(),
            metricsWriter::setMetricsListener);
      }

      execution.start();

    } catch (Throwable ex) { // explicit catch throwable to catch any runtime errors
      log.error("Uncaught exception while starting", ex);
      span.recordException(ex);
      span.setAttribute("result", "initException");
      span.setStatus(StatusCode.ERROR);
      span.end();
      conversation.actionErrored(actionExecutionId, targetExecutionId, ex.getMessage(), null, null);
    }
  }

  /**
   * Starts one preflight action and records its outcome only in the shared results map; nothing is
   * sent to the conversation from here.
   */
  @Span(value = "handleExecutePreflightAction", type = ENTRY)
  protected void handlePreflightAction(ExperimentConversation conversation, ExecutePreflightAction message, Map<UUID, PreflightActionResult> results) {
    final UUID preflightExecutionId = message.getPreflightActionExecutionId();
    final String preflightActionId = message.getPreflightActionId();
    // The preflight action is registered as started first, so it is stopped or canceled on
    // termination even if its execution never starts.
    conversation.addStartedPreflightAction(message);

    SpanSupport.annotate("preflightActionId", preflightActionId);
    SpanSupport.annotate("preflightActionVersion", String.valueOf(message.getPreflightActionVersion()));

    final io.opentelemetry.api.trace.Span span = createPreflightExecuteActionSpan(message);

    // An INITIALIZED entry is stored before the execution is created, so the listener's
    // results.get calls always find an entry and the checker thread sees this action when it
    // starts.
    results.put(preflightExecutionId, new PreflightActionResult(preflightExecutionId,
        message.getPreflightActionId(),
        message.getPreflightActionVersion(),
        INITIALIZED,
        null,
        null
    ));

    try (Scope ignore = span.makeCurrent()) {

      final PreflightActionExecution execution =
          preflightActionRunner.createPreflightActionExecution(
              preflightExecutionId,
              message.getPreflightActionId(),
              message.getPreflightActionVersion(),
              message.getExperimentExecution()
          );

      execution.addListener(
          new PreflightActionExecutionListener() {
            @Override
            public void started() {
              // Callbacks mutate the existing result object in place rather than replacing the map
              // entry.
              results.get(preflightExecutionId).setResult(STARTED);
            }

            @Override
            public void completed() {
              span.setAttribute("result", "completed");
              span.end();
              results.get(preflightExecutionId).setResult(COMPLETED);
            }

            @Override
            public void canceled() {
              span.setAttribute("result", "canceled");
              span.end();
              results.get(preflightExecutionId).setResult(CANCELED);
            }

            @Override
            public void exception(Throwable t) {
              span.recordException(t);
              span.setAttribute("result", "exception");
              span.setStatus(StatusCode.ERROR);
              span.end();
              // A PreflightActionException with status FAILED records FAILED; any other status or
              // throwable records ERRORED, which the checker reports as "Preflight action
              // errored".
              if (t instanceof PreflightActionException ae) {
                if (ae.getStatus() == PreflightActionException.Status.FAILED) {
                  results.get(preflightExecutionId).update(FAILED, t.getMessage(), ae.getDetail());
                } else {
                  results.get(preflightExecutionId).update(ERRORED, t.getMessage(), ae.getDetail());
                }
              } else {
                results.get(preflightExecutionId).update(ERRORED, t.getMessage(), null);
              }
            }
          });

      execution.start();

    } catch (Throwable ex) { // explicit catch throwable to catch any runtime errors
      log.error("Uncaught exception while starting", ex);
      span.recordException(ex);
      span.setAttribute("result", "initException");
      span.setStatus(StatusCode.ERROR);
      span.end();
      // The INITIALIZED entry is replaced with a new ERRORED result carrying the exception
      // message, so the checker fails preparation instead of waiting on it.
      results.put(preflightExecutionId, new PreflightActionResult(preflightExecutionId,
          message.getPreflightActionId(),
          message.getPreflightActionVersion(),
          ERRORED,
          ex.getMessage(),
          null));
    }
  }

  /**
   * The span is started here and returned open; callers must end it exactly through the listener
   * or their catch block.
   */
  protected io.opentelemetry.api.trace.Span createExecuteActionSpan(ExecuteAction message) {
    final SpanBuilder spanBuilder =
        tracer
            .spanBuilder("execute_action__" + message.getActionId())
            .setAttribute("action.execution.id", message.getActionExecutionId().toString())
            .setAttribute(
                "target.execution.id",
                message.getActionTargetExecutionId() == null
                    ? "not available"
                    : message.getActionTargetExecutionId().toString())
            .setAttribute("action.id", message.getActionId())
            .setAttribute("action.version", message.getActionVersion());
    // Serialization runs in argument order: if parameters fail to serialize neither attribute is
    // set, while if only metric queries fail the parameters attribute is already on the builder.
    try {
      spanBuilder
          .setAttribute("action.parameters", objectMapper.writeValueAsString(message.getParameters()))
          .setAttribute("action.metricQueries", objectMapper.writeValueAsString(message.getMetricQueries()));
    } catch (JsonProcessingException e) {
      log.debug("Failed to JSON serialize action parameters & metric queries in OpenTelemetry data.", e);
    }

    // Target name and type are added only when a target is present.
    if (message.getTarget() != null) {
      spanBuilder
          .setAttribute("target.name", message.getTarget().getName())
          .setAttribute("target.type", message.getTarget().getType());
    }
    return spanBuilder.startSpan();
  }

  /**
   * Preflight spans carry only ids and version, with no parameters or target.
   */
  protected io.opentelemetry.api.trace.Span createPreflightExecuteActionSpan(ExecutePreflightAction message) {
    final SpanBuilder spanBuilder =
        tracer.spanBuilder("preflight_execute_action__" + message.getPreflightActionId())
            .setAttribute("preflight_action.execution.id", message.getPreflightActionExecutionId().toString())
            .setAttribute("preflight_action.id", message.getPreflightActionId())
            .setAttribute("preflight_action.version", message.getPreflightActionVersion());
    return spanBuilder.startSpan();
  }

  /**
   * A liveness check failure cancels with EXPERIMENT_LIVENESS_CHECK_FAILED; any other throwable is
   * treated as a communication error and cancels with COMMUNICATION_ERROR.
   */
  public void handleError(ExperimentConversation conversation, Throwable ex) {
    final CancelReason reason;
    if (ex instanceof ExperimentLivenessCheckException) {
      // With debug enabled the exception is passed as the last argument so the stack trace is
      // logged; otherwise only its message is logged.
      if (log.isDebugEnabled()) {
        log.warn(
            "Experiment liveness check for execution '{}' failed: ",
            conversation.getExecutionId(),
            ex);
      } else {
        log.warn(
            "Experiment liveness check for execution '{}' failed: {}",
            conversation.getExecutionId(),
            ex.getMessage());
      }

      reason = EXPERIMENT_LIVENESS_CHECK_FAILED;
    } else {
      log.error(
          "Unexpected communication error during experiment execution '{}'",
          conversation.getExecutionId(),
          ex);
      reason = COMMUNICATION_ERROR;
    }
    terminate(conversation, reason);
  }

  /**
   * Runs when the connection closes for any reason, so already stopped steps may be canceled a
   * second time here.
   */
  public void handleComplete(ExperimentConversation conversation) {
    log.info("Connection for experiment '{}' closed", conversation.getExecutionId());
    terminate(conversation, CANCELED_BY_PLATFORM);
    // The terminal message branches of handleMessage close the conversation before the connection
    // ends, so an open conversation here means the connection ended without one of those messages.
    if (!conversation.isClosed()) {
      log.error(
          "Lost connection to platform unexpectedly during experiment execution '{}'. Stopping all.",
          conversation.getExecutionId());
    }
  }

  /**
   * The finally block stops agent log forwarding even when stopping a step throws.
   */
  private void terminate(ExperimentConversation conversation, CancelReason reason) {
    try {
      stopAllRunningSteps(conversation, reason);
    } finally {
      experimentLogSender.stopSendAgentLogs(conversation.getExecutionId());
    }
  }

  /**
   * A null reason stops each step; any other reason cancels it with that reason.
   */
  protected void stopAllRunningSteps(ExperimentConversation conversation, CancelReason reason) {
    // All steps are signaled first and awaited afterwards, so they shut down in parallel rather
    // than one after another.
    for (ExecuteAction action : conversation.getStartedActions()) {
      if (reason == null) {
        actionRunner.stopAction(action.getActionTargetExecutionId());
      } else {
        actionRunner.cancelAction(action.getActionTargetExecutionId(), reason);
      }
    }
    for (ExecutePreflightAction action : conversation.getStartedPreflightActions()) {
      if (reason == null) {
        preflightActionRunner.stopAction(action.getPreflightActionExecutionId());
      } else {
        preflightActionRunner.cancelAction(action.getPreflightActionExecutionId(), reason);
      }
    }

    // Waits are sequential with 30000 ms each, so for example three steps that never end delay
    // return by about 90 seconds; a timeout only logs a warning.
    for (ExecuteAction action : conversation.getStartedActions()) {
      if (!actionRunner.awaitEnd(action.getActionTargetExecutionId(), 30000)) {
        log.warn("{} was not stopped within 30s", action.getActionId());
      }
    }
    // Preflight actions are awaited after all regular actions, with the same 30 second limit each.
    for (ExecutePreflightAction action : conversation.getStartedPreflightActions()) {
      if (!preflightActionRunner.awaitEnd(action.getPreflightActionExecutionId(), 30000)) {
        log.warn("{} was not stopped within 30s", action.getPreflightActionId());
      }
    }
  }
}
