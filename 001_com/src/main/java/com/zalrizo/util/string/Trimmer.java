/*
 * Removes a fixed prefix and suffix from a string, and returns null when either one is absent.
 */
package com.zalrizo.util.string;

import java.util.Objects;

public class Trimmer {
  private final String prefix;
  private final String suffix;
  private final int prefixLength;
  private final int suffixLength;
  private final int minLength;

  public Trimmer(String prefix, String suffix) {
    this.prefix = Objects.requireNonNull(prefix, "prefix");
    this.suffix = Objects.requireNonNull(suffix, "suffix");
    prefixLength = this.prefix.length();
    suffixLength = this.suffix.length();
    minLength = prefixLength + suffixLength;
  }

  /**
   * @return Строка без префикса и суффикса или null, если обрезать ничего не удалось.
   */
  public String trim(String str) {
    final int n = str.length();
    // The length check keeps the prefix and suffix from overlapping: with prefix ab and suffix ba,
    // aba gives null instead of reaching substring(2, 1).
    return n >= minLength && str.startsWith(prefix) && str.endsWith(suffix) ? str.substring(prefixLength, n - suffixLength) : null;
  }
}
