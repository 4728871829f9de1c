/*
 * Checks log masking at two levels. End to end, a line logged in the shared agent with a password
 * and an API key is read back from the captured console and from the log the platform receives
 * after a SendLogCommand. Directly, MaskingPatternLayout and MaskingValueMasker are built while
 * extra keywords and patterns are set as system properties. A last case shows that an invalid
 * extra pattern makes the layout's constructor throw.
 */
package com.altatro.connector.log;

import static com.altatro.TestSystemProperties.withSystemProperties;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.altatro.AgentWithStandInsTest;
import com.altatro.shared.connector.api.register.command.SendLogCommand;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Masking in the agent's console log and in the log SendLog streams to the platform, and the
 * ALTATRO_AGENT_LOG_MASK_PATTERN_KEYWORDS / ALTATRO_AGENT_LOG_MASK_PATTERNS settings, which are
 * read when the layout (set up by logback-spring.xml at start) is created.
 */
@ExtendWith(OutputCaptureExtension.class)
class LogMaskingTest extends AgentWithStandInsTest {
  private static final String KEYWORDS = "ALTATRO_AGENT_LOG_MASK_PATTERN_KEYWORDS";
  private static final String PATTERNS = "ALTATRO_AGENT_LOG_MASK_PATTERNS";

  @Test
  void consoleAndStreamedLogHideTheValue(CapturedOutput output) {
    // A random marker picks out exactly this line among everything the shared agent has logged or
    // streamed.
    String marker = "masking " + UUID.randomUUID();
    // Two forms the masking must handle: key=value ending at a semicolon, and key: followed by a
    // quoted value.
    LoggerFactory.getLogger(LogMaskingTest.class).info("{} with password=hunter2; and api_key: 'k-123'", marker);
    // The command carries the platform's RSocket URI, where the agent streams its log; logLines
    // collects what arrives there.
    PLATFORM.queueCommand(new SendLogCommand(PLATFORM.rsocketUri()));

    // until with a predicate returns the value the supplier produced, here the first streamed line
    // holding the marker.
    String streamed = await().atMost(Duration.ofSeconds(60)).until(
        () -> PLATFORM.logLines().stream().filter(l -> l.contains(marker)).findFirst().orElse(null), l -> l != null);
    assertThat(streamed).contains(marker + " with password=***; and api_key: '***'").doesNotContain("hunter2", "k-123");
    assertThat(output.getOut()).contains(marker + " with password=***; and api_key: '***'")
        .doesNotContain("hunter2", "k-123");
  }

  @Test
  void settingsAddKeywordsAndPatterns() throws IOException {
    // Adds two keywords and one pattern; for the pattern only the captured digits are masked, as
    // the expected customer-*** shows.
    Map<String, String> settings = Map.of(KEYWORDS, "mycred,session", PATTERNS, "customer-(\\d+)");
    // Built inside withSystemProperties because the settings are read on construction.
    MaskingPatternLayout layout = withSystemProperties(settings, MaskingPatternLayout::new);
    MaskingValueMasker masker = withSystemProperties(settings, MaskingValueMasker::new);
    // A layout built by hand needs a context, a pattern and start before doLayout; %msg limits the
    // output to the message.
    layout.setContext(new LoggerContext());
    layout.setPattern("%msg");
    layout.start();

    String message = "vault.mycred=hunter2; session: 'abc' for customer-4711";
    // The added keywords are masked in both the = form and the quoted : form, and the customer
    // digits are replaced.
    assertThat(layout.doLayout(new LoggingEvent(null, new LoggerContext().getLogger("x"), Level.INFO, message, null, null)))
        .isEqualTo("vault.mycred=***; session: '***' for customer-***");
    // mask takes a JSON output context, taken here from a generator over a throwaway writer.
    var json = new ObjectMapper().createGenerator(new StringWriter()).getOutputContext();
    assertThat(masker.mask(json, message)).isEqualTo("vault.mycred=***; session: '***' for customer-***");
    // A non-string value is returned as it is.
    assertThat(masker.mask(json, 4711)).isEqualTo(4711);
  }

  @Test
  void invalidPatternStopsTheLayoutFromBeingCreated() {
    // The pattern lacks its closing parenthesis, so compiling it in the constructor throws.
    assertThatThrownBy(() -> withSystemProperties(Map.of(PATTERNS, "customer-(\\d+"), MaskingPatternLayout::new))
        .isInstanceOf(PatternSyntaxException.class);
  }
}
