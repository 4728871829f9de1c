/*
 * A platform command with no fields; its registered `type` name identifies it.
 */
package com.altatro.shared.connector.api.register.command;

import com.altatro.shared.connector.api.register.Command;

import lombok.Data;

@Data
public class ResubmitTargetEnrichmentRulesCommand implements Command {}
