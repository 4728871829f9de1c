package com.altatro.shared.connector.api.register.command;

import com.altatro.shared.connector.api.register.Command;

import lombok.Data;

/**
 * Read for every command whose type this agent does not know; it is dropped after registration.
 */
@Data
public class UnknownCommand implements Command {}
