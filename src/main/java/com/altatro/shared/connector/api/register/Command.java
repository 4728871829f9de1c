/*
 * Marker interface for platform commands, whose Jackson annotations drive polymorphic reading. The
 * `type` property must equal one of the registered names, and the subtype list maps that name to
 * its class. Any other value, or a missing `type`, reads as UnknownCommand through defaultImpl.
 * Unknown JSON properties are ignored, so extra fields in a command body do not fail the read.
 * RegistrationResponseV2 holds a list of these, and that list is where the mapping applies when a
 * registration response is read.
 */
package com.altatro.shared.connector.api.register;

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
import com.altatro.shared.connector.api.register.command.UnknownCommand;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A command from the platform, read from the {@code type} property (the simple class name). An
 * unknown or missing type reads as {@link UnknownCommand}.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
    defaultImpl = UnknownCommand.class)
@JsonSubTypes({
  // Each name must match the platform's type string exactly and is kept equal to the simple class
  // name. A new command class needs its own line here, or it reads as UnknownCommand. Renaming a
  // class without changing its name entry leaves the wire name unchanged.
  @JsonSubTypes.Type(value = ChangeLogLevelCommand.class, name = "ChangeLogLevelCommand"),
  @JsonSubTypes.Type(value = SendLogCommand.class, name = "SendLogCommand"),
  @JsonSubTypes.Type(value = ExecuteExperimentCommand.class, name = "ExecuteExperimentCommand"),
  @JsonSubTypes.Type(
      value = AcknowledgeTargetSubmitCommand.class,
      name = "AcknowledgeTargetSubmitCommand"),
  @JsonSubTypes.Type(value = ResubmitTargetsCommand.class, name = "ResubmitTargetsCommand"),
  @JsonSubTypes.Type(value = ResubmitAllTargetsCommand.class, name = "ResubmitAllTargetsCommand"),
  @JsonSubTypes.Type(value = ResubmitActionsCommand.class, name = "ResubmitActionsCommand"),
  @JsonSubTypes.Type(
      value = ResubmitTargetTypesCommand.class,
      name = "ResubmitTargetTypesCommand"),
  @JsonSubTypes.Type(
      value = ResubmitTargetEnrichmentRulesCommand.class,
      name = "ResubmitTargetEnrichmentRulesCommand"),
  @JsonSubTypes.Type(value = ResubmitAdviceCommand.class, name = "ResubmitAdviceCommand"),
  @JsonSubTypes.Type(value = ResubmitPreflightCommand.class, name = "ResubmitPreflightCommand")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Command {}
