/*
 * Converts between three shapes of string transformer: a pair of one-way transformers, an object
 * with forward and reverse methods, and a one-way transformer that writes into a StringBuilder.
 * AdapterToStringTransformer implements both two-way interfaces, so either one can be built from
 * two one-way parts. AdapterToStringUniTransformer turns one direction of a forward/reverse object
 * into a one-way part.
 */
package com.zalrizo.util.string;

public class StringTransformers {
  public static IStringTransformer toStringTransformer(IStringBiTransformer stringBiTransformer) {
    // An argument that already implements the target interface is returned as it is instead of
    // being wrapped.
    return stringBiTransformer instanceof IStringTransformer ? (IStringTransformer) stringBiTransformer : newStringTransformer(stringBiTransformer);
  }

  public static IStringTransformer newStringTransformer(final IStringBiTransformer biTransformer) {
    // forward() and reverse() are called once here, and their results are kept.
    return new AdapterToStringTransformer(biTransformer.forward(), biTransformer.reverse());
  }

  public static IStringTransformer newStringTransformer(final IStringUniTransformer forward, final IStringUniTransformer reverse) {
    return new AdapterToStringTransformer(forward, reverse);
  }

  public static IStringBiTransformer newStringBiTransformer(final IStringUniTransformer forward, final IStringUniTransformer reverse) {
    return new AdapterToStringTransformer(forward, reverse);
  }

  public static IStringBiTransformer toStringBiTransformer(IStringTransformer stringTransformer) {
    return stringTransformer instanceof IStringBiTransformer ? (IStringBiTransformer) stringTransformer : newStringBiTransformer(stringTransformer);
  }

  public static IStringBiTransformer newStringBiTransformer(final IStringTransformer transformer) {
    // false selects forward and true selects reverse, so the pair mirrors the given transformer's
    // two methods.
    return new AdapterToStringTransformer(newStringUniTransformer(transformer, false), newStringUniTransformer(transformer, true));
  }

  public static IStringUniTransformer newStringUniTransformer(final IStringTransformer stringTransmorfer, final boolean direction) {
    return new AdapterToStringUniTransformer(stringTransmorfer, direction);
  }

  static class AdapterToStringTransformer implements IStringBiTransformer, IStringTransformer {
    final IStringUniTransformer forward_;
    final IStringUniTransformer reverse_;

    AdapterToStringTransformer(IStringUniTransformer forward, IStringUniTransformer reverse) {
      forward_ = forward;
      reverse_ = reverse;
    }

    @Override
    public IStringUniTransformer forward() {
      return forward_;
    }

    @Override
    public IStringUniTransformer reverse() {
      return reverse_;
    }

    @Override
    public String forward(String value) {
      // Each call runs the one-way transformer into a new StringBuilder and returns its text.
      return StringTransformers.transform(forward(), value);
    }

    @Override
    public String reverse(String value) {
      return StringTransformers.transform(reverse(), value);
    }
  }

  static class AdapterToStringUniTransformer implements IStringUniTransformer {
    final IStringTransformer transformer_;
    final boolean reverse_;

    AdapterToStringUniTransformer(IStringTransformer transformer, boolean reverse) {
      transformer_ = transformer;
      reverse_ = reverse;
    }

    @Override
    public void transform(CharSequence input, StringBuilder output_) {
      final String value = input.toString();
      // The result is appended after whatever the builder already holds; StringBuilder appends a
      // null result as the text null.
      output_.append(reverse_ ? transformer_.reverse(value) : transformer_.forward(value));
    }
  }

  /**
   * Returns the same builder it was given, so calls can be chained.
   */
  public static StringBuilder transform(IStringUniTransformer stringTransmorfer, String input, StringBuilder output_) {
    stringTransmorfer.transform(input, output_);
    return output_;
  }

  public static String transform(IStringUniTransformer stringTransmorfer, String input) {
    return transform(stringTransmorfer, input, new StringBuilder()).toString();
  }
}
