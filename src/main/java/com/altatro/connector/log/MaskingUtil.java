/*
 * Hides secret values in log text by replacing each with exactly three asterisks. The constructor
 * collects built-in keyword regexes plus a keyword list and a raw-regex list from two config
 * parameters. It then joins them into one case-insensitive alternation that maskMessage runs over
 * the whole message, rewriting each capture group that took part in a match.
 */
package com.altatro.connector.log;

import com.altatro.common.AgentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MaskingUtil {

  private Pattern multilinePattern;
  private final List<String> maskPatterns = new ArrayList<>();

  public MaskingUtil() {
    maskPatterns.add(createMaskPattern("ap[ip][-_]?key")); // matches api[_-]?key and app[_-]?key
    maskPatterns.add(createMaskPattern("(?:api)?[-_]?tokeni?d?")); // matches API_TOKEN, TOKEN and TOKENID
    maskPatterns.add(createMaskPattern("passwor[dt]"));
    maskPatterns.add(createMaskPattern("secret"));
    maskPatterns.add(createMaskPattern("(?:AWS_SECRET)?[-_]?ACCESS[-_]?KEY"));
    maskPatterns.add(createMaskPattern("AWS_SESSION_TOKEN"));
    maskPatterns.add(createMaskPatternForHeader("\"?key\"?[:=] *\"?Authorization\"?, *\"?value\"?"));
    maskPatterns.add(createMaskPatternForHeader("\"?key\"?[:=] *\"?Authentication\"?, *\"?value\"?"));
    final String agentLogMaskPatternKeywords = AgentUtils.getConfigParam("ALTATRO_AGENT_LOG_MASK_PATTERN_KEYWORDS");
    if (agentLogMaskPatternKeywords != null && !agentLogMaskPatternKeywords.isEmpty()) {
      // Each comma-separated keyword is wrapped like the built-ins, so a keyword pin masks what
      // follows pin= or pin: up to the next terminator.
      for (final String pattern : agentLogMaskPatternKeywords.split(",")) {
        maskPatterns.add(createMaskPattern(pattern));
      }
    }
    final String agentLogMaskPatterns = AgentUtils.getConfigParam("ALTATRO_AGENT_LOG_MASK_PATTERNS");
    if (agentLogMaskPatterns != null && !agentLogMaskPatterns.isEmpty()) {
      // These raw regexes are added unwrapped; only their capture groups get masked, so an entry
      // without a group masks nothing.
      maskPatterns.addAll(List.of(agentLogMaskPatterns.split(",")));
    }
    compilePatterns();
  }

  /**
   * The value ends at the first quote, comma, semicolon, closing brace or parenthesis, or space,
   * so password=abc def masks only abc.
   */
  private String createMaskPattern(final String key) {
    // Captures the value following the key and a ':' or '=' separator in group 1
    return "[\"']*%s[\"']* *[:=] *[\"']*(.*?)[\"',;}) *]".formatted(key);
  }

  /**
   * A space does not end the value here, so a header value such as Bearer xyz is masked whole, up
   * to the next quote.
   */
  private String createMaskPatternForHeader(final String key) {
    return "\"*%s\"* *[:=] *\"*(.*?)[\",;})*]".formatted(key);
  }

  public void addMaskPattern(final String maskPattern) {
    maskPatterns.add(maskPattern);
    compilePatterns();
  }

  private void compilePatterns() {
    multilinePattern = Pattern.compile(String.join("|", maskPatterns), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
  }

  public String maskMessage(final String message) {
    if (multilinePattern == null) {
      return message;
    }

    final StringBuilder sb = new StringBuilder(message);
    final Matcher matcher = multilinePattern.matcher(message);
    // Offset from positions in the original message, where the matcher reports groups, to the same
    // positions in sb after earlier edits.
    int modifiedLen = 0;
    while (matcher.find()) {
      for (int group = 1; group <= matcher.groupCount(); group++) {
        final int start = matcher.start(group);
        if (start != -1) {
          final int end = matcher.end(group);
          final int len = end - start;

          // Always replace or insert exactly 3 asterisks
          for (int i = start; i < start + Math.min(3, len); i++) {
            sb.setCharAt(modifiedLen + i, '*');
          }
          // Example: secret=hunter22; gives a group of length 8; its first three chars become
          // asterisks, the next 5 are deleted and modifiedLen drops by 5.
          if (len > 3) {
            // Delete text in excess of 3 asterisks
            sb.delete(modifiedLen + start + 3, modifiedLen + end);
            modifiedLen -= len - 3;
          } else if (len < 3) {
            for (int i = 0; i < 3 - len; i++) {
              // If replaced group was shorter than 3 letters, we insert more asterisks
              sb.insert(modifiedLen + end, '*');
            }
            modifiedLen += 3 - len;
          }
        }
      }
    }
    return sb.toString();
  }
}
