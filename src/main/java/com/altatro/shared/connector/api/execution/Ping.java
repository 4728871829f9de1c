/*
 * An experiment execution message with no fields; its type alone is the content.
 */
package com.altatro.shared.connector.api.execution;

import lombok.Data;

@Data
public class Ping implements ExperimentExecutionMessage {}
