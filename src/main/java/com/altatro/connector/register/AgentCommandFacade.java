/*
 * Carries out the commands that arrive in a successful registration response by calling the
 * matching agent service. The registration-success listener drops events that have no commands and
 * queues the rest on an AsyncItemProcessor built from the injected executor. The processor's
 * callback passes the event's agent id and command list to executeCommands. executeCommands
 * dispatches each command on its runtime type with a pattern-matching switch, hands the agent id
 * to most services, and logs unrecognised types instead of failing.
 */
package com.altatro.connector.register;

import com.altatro.connector.actions.ActionSubmitter;
import com.altatro.connector.advice.AdviceDefinitionSubmitter;
import com.altatro.connector.agent.AgentLogService;
import com.altatro.connector.discovery.TargetEnrichmentRuleSubmitter;
import com.altatro.connector.discovery.TargetSubmitter;
import com.altatro.connector.discovery.TargetTypeSubmitter;
import com.altatro.connector.experiment.ExperimentExecutionClient;
import com.altatro.connector.preflight.PreflightActionSubmitter;
import com.altatro.connector.utils.AsyncItemProcessor;
import com.altatro.shared.connector.api.register.Command;
import com.altatro.shared.connector.api.register.command.AcknowledgeTargetSubmitCommand;
import com.altatro.shared.connector.api.register.command.ChangeLogLevelCommand;
import com.altatro.shared.connector.api.register.command.ExecuteExperimentCommand;
import com.altatro.shared.connector.api.register.command.ResubmitActionsCommand;
import com.altatro.shared.connector.api.register.command.ResubmitAdviceCommand;
import com.altatro.shared.connector.api.register.command.ResubmitAllTargetsCommand;
import com.altatro.shared.connector.api.register.command.ResubmitPreflightCommand;
import com.altatro.shared.connector.api.register.command.ResubmitTargetEnrichmentRulesCommand;
import com.altatro.shared.connector.api.register.command.ResubmitTargetTypesCommand;
import com.altatro.shared.connector.api.register.command.ResubmitTargetsCommand;
import com.altatro.shared.connector.api.register.command.SendLogCommand;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.core.task.AsyncTaskExecutor;

public class AgentCommandFacade {

  private static final Logger log = LoggerFactory.getLogger(AgentCommandFacade.class);

  private final ExperimentExecutionClient client;
  private final AgentLogService agentLogService;
  private final TargetSubmitter targetSubmitter;
  private final ActionSubmitter actionSubmitter;
  private final TargetTypeSubmitter targetTypeSubmitter;
  private final TargetEnrichmentRuleSubmitter targetEnrichmentRuleSubmitter;
  private final AdviceDefinitionSubmitter adviceSubmitter;
  private final PreflightActionSubmitter preflightActionSubmitter;

  /**
   * Queue of registration events whose commands still need running; the callback set up in the
   * constructor drains it through the given executor.
   */
  private final AsyncItemProcessor<RegistrationSuccessEvent> processor;

  public AgentCommandFacade(
      ExperimentExecutionClient client,
      AgentLogService agentLogService,
      TargetSubmitter targetSubmitter,
      ActionSubmitter actionSubmitter,
      TargetTypeSubmitter targetTypeSubmitter,
      TargetEnrichmentRuleSubmitter targetEnrichmentRuleSubmitter,
      AdviceDefinitionSubmitter adviceSubmitter,
      PreflightActionSubmitter preflightActionSubmitter,
      AsyncTaskExecutor executor) {
    this.client = client;
    this.agentLogService = agentLogService;
    this.targetSubmitter = targetSubmitter;
    this.actionSubmitter = actionSubmitter;
    this.targetTypeSubmitter = targetTypeSubmitter;
    this.targetEnrichmentRuleSubmitter = targetEnrichmentRuleSubmitter;
    this.adviceSubmitter = adviceSubmitter;
    this.preflightActionSubmitter = preflightActionSubmitter;

    this.processor =
        new AsyncItemProcessor<>(
            executor,
            event -> {
              log.trace("processing event: {} and executing Commands", event);
              // The agent id and the commands both come from the same registration response held
              // in the event.
              executeCommands(event.getAgentId(), event.registration().getCommands());
            });
  }

  /**
   * Order 1 puts this listener ahead of listeners for the same event that have a higher order
   * value or none, such as the metadata submitter. It only enqueues the event, and the commands
   * run in the processor's callback.
   */
  @EventListener
  @Order(1)
  public void onRegistrationSuccessEvent(RegistrationSuccessEvent event) {
    List<Command> commands = event.registration().getCommands();
    // A registration with a null or empty command list queues nothing, so the processor only sees
    // events with work to do.
    if (commands == null || commands.isEmpty()) {
      return;
    }
    processor.add(event);
  }

  /**
   * Runs the commands in collection order on the calling thread. There is no per-command exception
   * handling, so an exception from one service call leaves the remaining commands of the batch
   * unexecuted.
   */
  void executeCommands(UUID agentId, Collection<Command> commands) {
    for (Command command : commands) {
      switch (command) {
        case ChangeLogLevelCommand changeLogLevel ->
            agentLogService.setLogLevel(changeLogLevel.getName(), changeLogLevel.getLevel());

        case SendLogCommand sendLogCommand ->
            agentLogService.submitLogToPlatform(agentId, sendLogCommand.getLogRequest());

        case ExecuteExperimentCommand executeExperiment ->
            client.connectToExperiment(
                agentId,
                executeExperiment.getExecution(),
                executeExperiment.getOpenTelemetryContext());

        // Only the command type matters here; the pattern variable is not read.
        case ResubmitActionsCommand ignored -> actionSubmitter.retransmitActions(agentId);

        // The acknowledgement uses the submit id from the command and does not need the agent id.
        case AcknowledgeTargetSubmitCommand ack ->
            targetSubmitter.acknowledgeTargetSubmit(ack.getSubmitId());

        // Resubmits just the targets listed in the command, unlike the next case, which resubmits
        // every target of the agent.
        case ResubmitTargetsCommand resubmitTargets ->
            targetSubmitter.resubmitTargets(agentId, resubmitTargets.getTargets());
        case ResubmitAllTargetsCommand ignored -> targetSubmitter.resubmitAllTargets(agentId);

        case ResubmitTargetTypesCommand ignored ->
            targetTypeSubmitter.retransmitTargetTypes(agentId);

        case ResubmitTargetEnrichmentRulesCommand ignored ->
            targetEnrichmentRuleSubmitter.retransmitTargetEnrichmentRules(agentId);

        case ResubmitAdviceCommand ignored -> adviceSubmitter.retransmitAdvice(agentId);

        case ResubmitPreflightCommand ignored ->
            preflightActionSubmitter.retransmitPreflight(agentId);

        // Any Command subtype without a case above lands here and is logged at info and skipped,
        // so one unrecognised command does not stop the others in the list.
        default ->
            log.info(
                "Received an unsupported command ({}) from the platform that has now been ignored. Please consider updating this agent for compatibility.",
                command.getClass().getSimpleName());
      }
    }
  }
}
