/*
 * Holds alphabets in ascending digit order, each without repeated characters, so any of them can
 * be given to StringSequenceGenerator. For example, DIGIT2_STR from an empty start yields the
 * empty string, then 0, 1, 00, 01.
 */
package com.zalrizo.util.string;

public class StringSequences {
  /** «A-Z» */
  public static final String LATIN26_UPPER_STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  /** «a-z» */
  public static final String LATIN26_LOWER_STR = "abcdefghijklmnopqrstuvwxyz";

  /** «0-1» */
  public static final String DIGIT2_STR = "01";

  /** «0-7» */
  public static final String DIGIT8_STR = "01234567";

  /** «0-9» */
  public static final String DIGIT10_STR = "0123456789";

  /** «0-9A-F» */
  public static final String DIGIT16_UPPER_STR = "0123456789ABCDEF";

  /** «0-9a-f» */
  public static final String DIGIT16_LOWER_STR = "0123456789abcdef";

  /** «0-9A-Z» */
  public static final String DIGIT36_UPPER_STR = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  /** «0-9a-z» */
  public static final String DIGIT36_LOWER_STR = "0123456789abcdefghijklmnopqrstuvwxyz";
}
