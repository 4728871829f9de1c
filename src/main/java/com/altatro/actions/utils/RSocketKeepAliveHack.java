/*
 * Switches RSocket keep-alive timeouts off and back on at runtime by retransforming
 * io.rsocket.keepalive.KeepAliveSupport with Byte Buddy so that the body of its tryTimeout method
 * is skipped. The static transformer field records whether the advice is installed: disable
 * installs it only when the field is null, and enable resets the class and clears the field. Both
 * run under one lock, so concurrent calls cannot install twice or reset a transformer that another
 * thread has just cleared. The instrumentation is obtained by self-attaching an agent on first use
 * and reused afterwards.
 */
package com.altatro.actions.utils;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Disables and re-enables the keep alive timeout of the RSocket library by skipping KeepAliveSupport.tryTimeout.
 *
 */
@Slf4j
public class RSocketKeepAliveHack {

  private static Instrumentation instrumentation;
  private static ResettableClassFileTransformer transformer;
  private final static ReentrantLock lock = new ReentrantLock();

  public static void disableKeepAliveTimeout() {
    doLocked(() -> {
      if (transformer == null) {
        log.debug("Disabling keep alive timeouts for RSocket");
        transformer = new AgentBuilder.Default()
            .disableClassFormatChanges()
            .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
            .type(ElementMatchers.named("io.rsocket.keepalive.KeepAliveSupport"))
            .transform((builder, typeDescription, classLoader, javaModule, protectionDomain) -> builder
                .visit(Advice.to(RSocketKeepAliveHack.Interceptor.class).on(ElementMatchers.named("tryTimeout"))))
            .installOn(getInstrumentation());
      }
    });
  }

  public static void enableKeepAliveTimeout() {
    doLocked(() -> {
      if (transformer != null) {
        log.debug("Enabling keep alive timeouts for RSocket");
        transformer.reset(getInstrumentation(), AgentBuilder.RedefinitionStrategy.RETRANSFORMATION);
        transformer = null;
      }
    });
  }

  /**
   * Called only from inside doLocked, which keeps the lazy self-attach to a single install.
   */
  private static Instrumentation getInstrumentation() {
    if (instrumentation == null) {
      instrumentation = ByteBuddyAgent.install();
    }
    return instrumentation;
  }


  private static class Interceptor {
    // Returning a non-default value skips the original method body
    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
    static boolean enter() {
      // For a boolean, true is non-default, so tryTimeout's body is skipped on every call while
      // the advice is installed.
      return true;
    }
  }

  /**
   * Public, so other code can run under the same lock as enable and disable; ReentrantLock also
   * lets the same thread nest calls.
   */
  public static void doLocked(Runnable runnable) {
    lock.lock();
    try {
      runnable.run();
    } finally {
      lock.unlock();
    }
  }
}
