/*
 * Transforms a stream of targets and returns the stream to continue with.
 */
package com.altatro.discovery;

import java.util.stream.Stream;

public interface TargetPostProcessor {

    Stream<Target> postProcess(Stream<Target> targets);
}
