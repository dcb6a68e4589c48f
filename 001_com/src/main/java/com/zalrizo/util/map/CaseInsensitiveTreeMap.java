/*
 * Provides a TreeMap whose String keys are ordered and matched by a comparator that ignores letter
 * case, so keys that differ only in case share one entry.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.UtilityFunctions;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Making a {@link java.util.TreeMap} with case-insensitive string key.
 *
 * @param <V> The value class.
 */
public class CaseInsensitiveTreeMap<V> extends TreeMap<String, V> {
  public static final Comparator<String> CASE_INSENSITIVE_ORDER =
    new CaseInsensitiveComparator();

  private static final long serialVersionUID = -6297400529652217005L;

  private static class CaseInsensitiveComparator implements Serializable,
      Comparator<String> {
    private static final long serialVersionUID = 8575799808933029326L;

    public int compare(String s1, String s2) {
      int n1;
      int n2;

      if (s1 == null || s2 == null) {
        return UtilityFunctions.compareTo(s1, s2);
      }

      n1 = s1.length();
      n2 = s2.length();
      int i, j;

      // Characters are compared as they are, then upper-cased, then lower-cased, and only a
      // mismatch in all three decides the order. For example, 'p' against 'R' gives 'p' - 'r',
      // which is -2.
      for (i = 0, j = 0; i < n1 && j < n2; i++, j++) {
        char c1 = s1.charAt(i);
        char c2 = s2.charAt(j);

        if (c1 != c2) {
          c1 = Character.toUpperCase(c1);
          c2 = Character.toUpperCase(c2);

          if (c1 != c2) {
            c1 = Character.toLowerCase(c1);
            c2 = Character.toLowerCase(c2);

            if (c1 != c2) {
              // No over-flow because of char!
              return c1 - c2;
            }
          }
        }
      }

      // Return positive if the longer string has remaining chars
      return n1 - n2;
    }
  }

  public CaseInsensitiveTreeMap() {
    super(CASE_INSENSITIVE_ORDER);
  }

  public CaseInsensitiveTreeMap(Map<? extends String, ? extends V> m) {
    super(CASE_INSENSITIVE_ORDER);
    // Copying goes through the case-insensitive comparator, so source keys that are equal apart
    // from case leave a single entry.
    putAll(m);
  }
}
