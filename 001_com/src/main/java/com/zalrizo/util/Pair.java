package com.zalrizo.util;

import java.io.Serializable;

/**
 * Generic class for storing two values as one object.
 * @param <F> Generic type of first parameter in pair.
 * @param <S> Generic type of second parameter in pair.
 */
public class Pair<F, S>  implements Serializable  {
 
	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -4141289225410621713L;
	private F first;
  private S second;

  public Pair() {
  }
 
  public Pair(final F first, final S second) {
    this.first = first;
    this.second = second;
  }
 
  public F getFirst() {
    return first;
  }
 
  public void setFirst(final F first) {
    this.first = first;
  }
 
  public S getSecond() {
    return second;
  }
 
  public void setSecond(final S second) {
    this.second = second;
  }
  
  /**
   * @param obj the reference object with which to compare.
   * 
   * @return true if this object is the same as the obj argument; false otherwise.
   * Two pairs are equal if their firsts and seconds are equal
   */
  @Override
  public boolean equals(final Object obj) {
	  // Equality delegates to DefaultEqualComparator for both members, so nulls are handled there.
	  // hashCode uses plain hashCode, so the two must agree for pairs used as map keys.
	  return (obj instanceof Pair) && DefaultEqualComparator.getInstance().isEqual(first, ((Pair) obj).first) && DefaultEqualComparator.getInstance().isEqual(second, ((Pair) obj).second);
  }
  
  /**
   * 
   * @return a hash code value for this object.
   */
  @Override
  public int hashCode() {
      // Standard 31-based combination, with null members hashing to 0.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((first == null) ? 0 : first.hashCode());
      result = prime * result + ((second == null) ? 0 : second.hashCode());
      return result;
  }
  
  @Override
  public String toString() {
	return "Pair [" + first + ", " + second + "]";
  }
 
}
