/*
 * Keeps a many-to-many relation between A and B values as two mirrored maps of sets, one keyed by
 * each side. Each public mutator passes the map to edit and its mirror to a shared generic helper,
 * so one body serves both directions. The helpers keep both maps in step and drop any key whose
 * set becomes empty, so no empty set is stored. Insertion-ordered maps and sets make iteration and
 * toString follow insertion order.
 */
package com.zalrizo.util.map;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ManyToMany<A, B> {

  private final Map<A, Set<B>> aToB = newMap();
  private final Map<B, Set<A>> bToA = newMap();

  public static <A, B> ManyToMany<A, B> newInstance() {
     return new ManyToMany<>();
  }

  /**
   * Returns the live map, so edits made through it do not reach the mirror map.
   */
  public Map<A, Set<B>> ab() {
    return aToB;
  }

  public Map<B, Set<A>> ba() {
    return bToA;
  }

  public void clear() {
    aToB.clear();
    bToA.clear();
  }

  /**
   * Associates <code>a</code> with every element of <code>b</code>, recording
   * the relation in both directions.
   */
  public Set<B> addA(A a, B... b) {
    return addX(aToB, bToA, a, b);
  }

  public Set<A> addB(B b, A... a) {
    return addX(bToA, aToB, b, a);
  }

  public Set<B> removeA(A a, B... b) {
    return removeX(aToB, bToA, a, b);
  }

  public Set<A> removeB(B b, A... a) {
    return removeX(bToA, aToB, b, a);
  }

  /**
   * Removes every element of <code>as</code> together with all of its
   * associations, on both sides of the relation.
   */
  public void removeAllA(A... as) {
    removeAllY(bToA, aToB, as);
  }

  public void removeAllB(B... bs) {
    removeAllY(aToB, bToA, bs);
  }

  static <K, V> Map<K, V> newMap() {
    return new LinkedHashMap<>();
  }

  static <E> Set<E> newSet() {
    return new LinkedHashSet<>();
  }

  /**
   * With no ys, nothing is created and the stored set or null is returned; otherwise each y joins
   * x's set and x joins y's set in the mirror.
   */
  static <X, Y> Set<Y> addX(Map<X, Set<Y>> primaryMap, Map<Y, Set<X>> oppositeMap, X x, Y[] ys) {
    Set<Y> ySet1 = primaryMap.get(x);

    if ( ys.length != 0 ) {
      ySet1 = ensureCreated(ySet1, primaryMap, x);

      for ( Y y : ys ) {
        ySet1.add(y);
        getCreated(oppositeMap, y).add(x);
      }
    }
    return ySet1;
  }

  static <X, Y> Set<Y> getCreated(Map<X, Set<Y>> primaryMap, X x) {
    final Set<Y> ySet1 = primaryMap.get(x);

    return ensureCreated(ySet1, primaryMap, x);
  }


  static <X, Y> Set<Y> ensureCreated(Set<Y> ySet, Map<X, Set<Y>> primaryMap, X x) {
    if ( ySet == null ) {
      primaryMap.put(x, ySet = newSet());
    }
    return ySet;
  }

  /**
   * Returns null when x is absent or its set empties: addA(a1, b1) then removeA(a1, b1) leaves
   * both maps empty and returns null.
   */
  static <X, Y> Set<Y> removeX(Map<X, Set<Y>> primaryMap, Map<Y, Set<X>> oppositeMap, X x, Y[] ys) {
    Set<Y> ySet = primaryMap.get(x);

    if (ySet != null && ys.length != 0) {
      for ( Y y : ys ) {
        ySet.remove(y);
        removeAndClear(oppositeMap, y, x);
      }
      ySet = ensureCleared(ySet, primaryMap, x);
    }
    return ySet;
  }

  static <X, Y> Set<Y> ensureCleared(Set<Y> ySet, Map<X, Set<Y>> primaryMap, X x) {
    if (ySet.isEmpty()) {
      primaryMap.remove(x);
      ySet = null;
    }
    return ySet;
  }

  static <X, Y> void removeAndClear(Map<Y, Set<X>> oppositeMap, Y y, X x) {
    Set<X> xSet = oppositeMap.get(y);

    if ( xSet != null ) {
      xSet.remove(x);
      ensureCleared(xSet, oppositeMap, y);
    }
  }

  /**
   * Removing y's own set first yields every x whose set must lose y, and sets emptied that way are
   * dropped.
   */
  static <X, Y> void removeAllY(Map<X, Set<Y>> oppositeMap, Map<Y, Set<X>> primaryMap, Y[] ys) {
    for ( Y y : ys ) {
      Set<X> xSet = primaryMap.remove(y);

      if ( xSet != null ) {
        for (X x1 : xSet) removeAndClear(oppositeMap, x1, y);
      }
    }
  }

  @Override
  public String toString() {
    return aToB + " | " + bToA;
  }
}
