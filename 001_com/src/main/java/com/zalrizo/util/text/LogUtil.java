/*
 * Builds the header, the text, then a marker row: dashes up to start, then carets up to end-1,
 * with at least one caret.
 */
package com.zalrizo.util.text;

public class LogUtil {
  public static String message(String header, String text, int start, int end) {
    StringBuilder builder = new StringBuilder();
    builder.append(header).append('\n');
    builder.append(text).append('\n');
    for (int i=0; i < start; i++) {
      builder.append('-');
    }
    builder.append('^');
    for (int i=start + 1; i < end; i++) {
      builder.append('^');
    }
    return builder.toString();
  }
}
