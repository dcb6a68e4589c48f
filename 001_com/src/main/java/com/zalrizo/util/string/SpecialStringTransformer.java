package com.zalrizo.util.string;

/**
 * Значение, состоящее только из специальных символов (в том числе пустая строка), дополняется ещё одним спецсимволом.
 * Незначение (null) отображается в пустую строку, а пустая строка при обратном преобразовании — в null.
 */
public class SpecialStringTransformer implements IStringTransformer {
  public static final char DEFAULT_SPECIAL = '_';

  private final char specialChar;
  private final String specialString;

  public SpecialStringTransformer() {
    this(DEFAULT_SPECIAL);
  }

  public SpecialStringTransformer(char specialChar) {
    this.specialChar = specialChar;
    specialString = String.valueOf(specialChar);
  }

  /**
   * True for the empty string too, which is why an empty value gets a special char prepended.
   */
  boolean special(String v) {
    int n = v.length();
    for (int i = 0; i < n; ++i)
      if (v.charAt(i) != specialChar)
        return false;
    return true;
  }

  @Override
  public String forward(String value) {
    // Example with '_': null becomes "", "" becomes "_", "__" becomes "___", "ab" stays.
    return value == null ? "" : special(value) ? specialString + value : value;
  }

  @Override
  public String reverse(String value) {
    // Removes exactly one leading char, undoing the forward step; throws on null input.
    return value.isEmpty() ? null : special(value) ? value.substring(1) : value;
  }
}
