/*
 * Unit-tests AgentLogService without a running agent. Setting levels on "com.altatro" and on a
 * child logger, then an empty level on "com.altatro", must leave both without a level of their
 * own, so they inherit again. Disposing the upload returned by submitLogToPlatform must dispose
 * the requester that it connected.
 */
package com.altatro.connector.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.altatro.connector.log.MemoryAppender;
import com.altatro.connector.rsocket.PlatformRSocketRequester;

import java.net.URI;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

/** Log levels set by the platform and their reset, and the log upload's connection. */
class AgentLogServiceTest {

  @Test
  void resetRestoresTheInheritedLevelAfterSeveralChanges() {
    Logger altatro = (Logger) LoggerFactory.getLogger("com.altatro");
    // Logback loggers are shared across the whole JVM, so the original level is saved here and
    // restored in finally.
    Level before = altatro.getLevel();
    // Starting from an inherited level gives the reset a known state to return to.
    altatro.setLevel(null);
    try {
      // No requester builder is given; this test only changes levels.
      AgentLogService service = new AgentLogService(null, new MemoryAppender());
      service.setLogLevel("com.altatro", "DEBUG");
      service.setLogLevel("com.altatro.test.reset", "TRACE");
      // An empty level resets "com.altatro" and, as the second assertion requires, the child that
      // was set to TRACE as well.
      service.setLogLevel("com.altatro", "");

      assertThat(altatro.getLevel()).isNull();
      assertThat(((Logger) LoggerFactory.getLogger("com.altatro.test.reset")).getLevel()).isNull();
    } finally {
      altatro.setLevel(before);
    }
  }

  @Test
  void cancelledUploadClosesItsConnection() {
    // Deep stubs allow the chained route().data().retrieveFlux() call to be stubbed in one line;
    // Flux.never() keeps the upload open until it is cancelled.
    PlatformRSocketRequester requester = mock(PlatformRSocketRequester.class, RETURNS_DEEP_STUBS);
    when(requester.route("log").data(any()).retrieveFlux(Void.class)).thenReturn(Flux.never());
    PlatformRSocketRequester.Builder builder = mock(PlatformRSocketRequester.Builder.class);
    when(builder.connect(any(), any())).thenReturn(requester);

    // Disposing immediately cancels the upload while it is still running.
    new AgentLogService(builder, new MemoryAppender())
        .submitLogToPlatform(UUID.randomUUID(), URI.create("tcp://127.0.0.1:1"))
        .dispose();

    // Cancelling the upload has to close the connection that connect returned.
    verify(requester).dispose();
  }
}
