/*
 * Makes list elements unique in place, both among themselves and against a reserved set. First
 * occurrences are kept, and each repeat is renamed with the first suffix that gives a string not
 * yet in use.
 */
package com.zalrizo.util.string;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class SmartUniquer {
  private final Iterable<String> suffixes;

  public SmartUniquer(Iterable<String> suffixes) {
    this.suffixes = suffixes;
  }

  public <T extends List<String>> T process(T strings) {
    // An empty string counts as reserved, so empty elements get a suffix just like repeats.
    return process(strings, Collections.singleton(""));
  }

  public <T extends List<String>> T process(T strings, Collection<String> reservedStrings) {
    Set<String> set = new HashSet<>(strings.size() + reservedStrings.size());
    set.addAll(reservedStrings);
    // All original strings are claimed before any repair. With suffixes 1, 2 the list [a, a, a1]
    // therefore becomes [a, a2, a1].
    repairBad(findGood(set, strings), set, strings);
    return strings;
  }

  boolean[] findGood(Set<String> set, List<String> list) {
    final boolean[] parallelBooleans = new boolean[list.size()];
    int index = 0;
    ListIterator<String> items = list.listIterator();
    while (items.hasNext()) {
      String str = items.next();
      parallelBooleans[index++] = set.add(str);
    }
    return parallelBooleans;
  }

  void repairBad(boolean[] parallelBooleans, Set<String> set, List<String> list) {
    int index = 0;
    ListIterator<String> items = list.listIterator();
    while (items.hasNext()) {
      String str = items.next();
      if (!parallelBooleans[index++]) {
        for (String suffix : suffixes) {
          String mutatedStr = str + suffix;
          // If no suffix gives a free string, the element keeps its repeated value.
          if (set.add(mutatedStr)) {
            items.set(mutatedStr);
            break;
          }
        }
      }
    }
  }

}
