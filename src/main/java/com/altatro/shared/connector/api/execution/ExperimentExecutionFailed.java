/*
 * Empty message; only its type name, ExperimentExecutionFailed, carries meaning on the wire.
 */
package com.altatro.shared.connector.api.execution;

import lombok.Data;

@Data
public class ExperimentExecutionFailed implements ExperimentExecutionMessage {}
