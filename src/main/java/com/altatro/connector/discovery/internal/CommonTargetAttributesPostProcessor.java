package com.altatro.connector.discovery.internal;

import com.altatro.discovery.CommonTargetAttribute;
import com.altatro.discovery.Target;
import com.altatro.discovery.TargetPostProcessor;

import java.util.stream.Stream;

/**
 * Adds the target's type as attribute "target.type". Each target is copied, so the targets held
 * by the discovery manager are never changed by concurrent callers.
 */
public class CommonTargetAttributesPostProcessor implements TargetPostProcessor {

  @Override
  public Stream<Target> postProcess(Stream<Target> targets) {
    // Lazy: targets are copied only as the returned stream is consumed, one per input target.
    return targets.map(
        target -> {
          Target result = new Target(target.getType(), target.getName(), target.getUsage());
          result.getAttributes().addAll(target.getAttributes());
          // The value is the target's own type, added to the copy only.
          result.addAttribute(CommonTargetAttribute.TARGET_TYPE, target.getType());
          return result;
        });
  }
}
