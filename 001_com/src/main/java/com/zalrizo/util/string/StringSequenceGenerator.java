/*
 * Produces an endless series of strings over an alphabet, counting like an odometer whose digits
 * are the alphabet's characters and which gains a digit after its largest value. The alphabet and
 * start string are checked once, and each iterator copies the start indexes and advances its own
 * copy.
 */
package com.zalrizo.util.string;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Бесконечная последовательность строк над заданным алфавитом, начиная с заданной строки.
 * Например, для алфавита «AB» и пустой начальной строки: "", A, B, AA, AB, BA, BB, AAA и т.д.
 */
public class StringSequenceGenerator implements Iterable<String> {
  private final char[] alphabet;
  private final int[] initial;

  public StringSequenceGenerator(String alphabet) {
    this(alphabet, "");
  }

  public StringSequenceGenerator(String alphabet, final String initial) {
    this.alphabet = prepareAlphabet(alphabet);
    this.initial = prepareInitial(alphabet, initial);
  }

  /**
   * Duplicates are found by comparing neighbours in a sorted copy. The unsorted array is returned
   * because the given order fixes each character's digit value.
   */
  static char[] prepareAlphabet(String alphabet) {
    if (alphabet.isEmpty())
      throw new IllegalArgumentException("Alphabet is empty");
    final char[] chars = alphabet.toCharArray();
    final char[] sortedChars = chars.clone();
    Arrays.sort(sortedChars);
    for (int i = 1, ie = sortedChars.length; i < ie; ++i)
      if (sortedChars[i - 1] == sortedChars[i])
        throw new IllegalArgumentException("There is duplicate <" + sortedChars[i] + "> in the alphabet <" + alphabet + ">");
    return chars;
  }

  static int[] prepareInitial(final String alphabet, final String initial) {
    final int[] indexes = new int[initial.length()];
    for (int i = 0, ie = indexes.length; i < ie; ++i) {
      final char ch = initial.charAt(i);
      // indexOf finds a single position because the constructor has already rejected alphabets
      // with repeated characters.
      final int index = alphabet.indexOf(ch);
      if (index < 0)
        throw new IllegalArgumentException("There is character <" + ch + "> of <" + initial + "> that is not present in the alphabet <" + alphabet + ">");
      indexes[i] = index;
    }
    return indexes;
  }

  @Override
  public Iterator<String> iterator() {
    return new Itr(alphabet, initial);
  }

  static class Itr implements Iterator<String> {
    private final char[] alphabet;
    private int[] indexes;

    Itr(char[] alphabet, final int[] initial) {
      this.alphabet = alphabet;
      indexes = initial.clone();
    }

    @Override
    public String next() {
      final String result = current();

      final int base = alphabet.length;

      boolean carry = true;
      // Increments from the last digit; a digit that reaches the base is reset to 0 and carries
      // into the digit on its left.
      for (int i = indexes.length; carry && --i >= 0; ) {
        carry = false;
        final int g = ++indexes[i];
        if (g == base) {
          indexes[i] = 0;
          carry = true;
        }
      }

      // A carry out of every digit means the last string of this length was just returned. Over
      // AB, for example, BB is followed by AAA, and the empty start is followed by A.
      if (carry)
        indexes = new int[indexes.length + 1];

      return result;
    }

    String current() {
      final int n = indexes.length;
      final char[] digits = new char[n];
      for (int i = 0; i < n; ++i) {
        final int index = indexes[i];
        final char ch = alphabet[index];
        digits[i] = ch;
      }
      return new String(digits);
    }

    @Override
    public boolean hasNext() {
      // The series never ends.
      return true;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

}
