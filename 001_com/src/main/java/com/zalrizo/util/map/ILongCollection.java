package com.zalrizo.util.map;

import com.zalrizo.util.ILongIterator;

public interface ILongCollection extends ILongIterable {
  /**
   * Returns the number of elements in this collection.
   *
   * @return the number of elements in this collection
   */
  long size();

  /**
   * Returns <tt>true</tt> if this collection contains no elements.
   *
   * @return <tt>true</tt> if this collection contains no elements
   */
  boolean isEmpty();

  /**
   * Returns <tt>true</tt> if this collection contains the specified long.
   *
   * @param o long whose presence in this collection is to be tested
   * @return <tt>true</tt> if this collection contains the specified long
   */
  boolean contains(long o);

  /**
   * Returns an iterator over the elements in this collection.  There are no
   * guarantees concerning the order in which the elements are returned
   * (unless this collection is an instance of some class that provides a
   * guarantee).
   *
   * @return an iterator over the elements in this collection
   */
  ILongIterator longIterator();

  /**
   * Ensures that this collection contains the specified long (optional
   * operation).  Returns <tt>true</tt> if this collection changed as a
   * result of the call.  (Returns <tt>false</tt> if this collection does
   * not permit duplicates and already contains the specified long.)<p>
   * <p/>
   * Collections that support this operation may place limitations on what
   * longs may be added to this collection.  Collection
   * classes should clearly specify in their documentation any restrictions
   * on what longs may be added.<p>
   * <p/>
   * If a collection refuses to add a particular long for any reason other
   * than that it already contains the long, it <i>must</i> throw an
   * exception (rather than returning <tt>false</tt>).  This preserves the
   * invariant that a collection always contains the specified long after
   * this call returns.
   *
   * @param o long whose presence in this collection is to be ensured
   * @return <tt>true</tt> if this collection changed as a result of the
   *         call
   * @throws UnsupportedOperationException if the <tt>add</tt> operation is
   *                                       not supported by this collection
   * @throws IllegalArgumentException      if some property of the long
   *                                       prevents it from being added to this collection
   * @throws IllegalStateException         may be thrown if the long cannot be
   *                                       added at this time due to insertion restrictions
   */
  boolean add(long o);

  /**
   * Removes a single instance of the specified long from this
   * collection. This method removes an unspecified instance from the set if
   * there were duplicates. If there were no instance of the long in the
   * collection, it will return false, and do nothing.
   *
   * @param o The long to be removed.
   */
  boolean remove(long o);

  /**
   * Adds all of the elements in the specified collection to this
   * collection (optional operation).  The behavior of this operation is
   * unspecified if the specified collection is modified while the operation
   * is in progress.  (This implies that the behavior of this call is
   * undefined if the specified collection is this collection, and this
   * collection is nonempty.)
   *
   * @param c collection containing elements to be added to this collection
   * @return <tt>true</tt> if this collection changed as a result of the
   *         call
   * @throws UnsupportedOperationException if the <tt>addAll</tt> operation
   *                                       is not supported by this collection
   * @throws NullPointerException          if the specified collection is null
   * @throws IllegalArgumentException      if some property of a long
   *                                       in the specified collection prevents it from being added to
   *                                       this collection
   * @throws IllegalStateException         if not all the longs can be
   *                                       added at this time due to insertion restrictions
   * @see #add(long)
   */
  boolean addAll(ILongCollection c);

  /**
   * Adds all of the elements of the specific long array to this
   * collection (optional operation).
   *
   * @param c array containing elements to be added to this collection
   * @return <tt>true</tt> if this collection changed as a result of the
   *         call
   * @throws UnsupportedOperationException if the <tt>addAll</tt> operation
   *                                       is not supported by this collection
   * @throws NullPointerException          if the specified array is null
   * @throws IllegalArgumentException      if some property of a long
   *                                       in the specified array prevents it from being added to
   *                                       this collection
   * @throws IllegalStateException         if not all the longs can be
   *                                       added at this time due to insertion restrictions
   * @see #add(long)
   */
  boolean addAll(long[] c);


  /**
   * Removes all this collection's elements that are also contained in the
   * specified collection (optional operation).  After this call returns,
   * this collection will contain no elements in common with the specified
   * collection.
   *
   * @param c collection containing elements to be removed from this
   *          collection
   * @return <tt>true</tt> if this collection changed as a result of the
   *         call
   * @throws UnsupportedOperationException if the <tt>removeAll</tt> method
   *                                       is not supported by this collection
   * @throws NullPointerException          if the specified collection is null
   * @see #remove(long)
   * @see #contains(long)
   */
  boolean removeAll(ILongCollection c);

  /**
   * Removes all the given elements from this collection. If the elements are
   * contained in this collection multiple times, only one instance will be
   * removed for each time that the element is removed.
   *
   * @param c The c of elements to be removed.
   * @return true if at least one element is removed.
   */
  boolean removeAll(long[] c);

  /**
   * Retains only the elements in this collection that are contained in the
   * specified collection (optional operation).  In other words, removes from
   * this collection all of its elements that are not contained in the
   * specified collection.
   *
   * @param c collection containing elements to be retained in this
   *          collection
   * @return <tt>true</tt> if this collection changed as a result of the
   *         call
   * @throws UnsupportedOperationException if the <tt>retainAll</tt>
   *                                       operation is not supported by this collection
   * @throws NullPointerException          if the specified collection is null
   * @see #remove(long)
   * @see #contains(long)
   */
  boolean retainAll(ILongCollection c);

  /**
   * Retains only elements contained in the given c.  In other
   * words, removes from this collection all elements not in c.
   *
   * @param c The set of elements to be retained.
   */
  void retainAll(long[] c);

  /**
   * Removes all of the elements from this collection (optional operation).
   * The collection will be empty after this method returns.  This will make
   * the size zero.
   *
   * @throws UnsupportedOperationException if the <tt>clear</tt> operation
   *                                       is not supported by this collection
   */
  void clear();


  // Comparison Operations

  /**
   * Compares the specified object with this collection for equality.
   *
   * @param o object to be compared for equality with this collection
   * @return <tt>true</tt> if the specified object is equal to this
   *         collection
   * @see Object#equals(Object)
   */
  boolean equals(Object o);

  /**
   * Returns the hash code value for this collection.  Any class that
   * overrides the <tt>Object.equals</tt>
   * method must also override the <tt>Object.hashCode</tt> method in order
   * to satisfy the general contract for the <tt>Object.hashCode</tt> method.
   *
   * @return the hash code value for this collection
   * @see Object#hashCode()
   * @see Object#equals(Object)
   */
  int hashCode();
}
