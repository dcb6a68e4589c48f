package com.zalrizo.util.complset;

import java.util.Set;

/**
 * A set stored as a backing set plus a sign: positive means members are the backing set, negative
 * means everything except it.
 */
public interface ComplementableSet<E> {
    Set<E> getBackingSet ();

    boolean isNegative ();

    ComplementableSet<E> getComplement ();

    /**
     * Tests if the backing set of this set is empty and the set is not negative.
     * This has the same semantics as calling backing set's isEmpty method while
     * the set is not negated.
     * <p>
     * If this method returns {@code true}, then the set is also simultaneously
     * an empty set.
     *
     * @return {@code true} if the set have an empty strict set
     */
    boolean isEmpty ();

    /**
     * Tests if the backing set of this set is empty and the set is negative.
     * This has the same semantics as calling backing set's isEmpty method while
     * the set is negated.
     * <p>
     * If this method returns {@code true}, then the set is also simultaneously
     * the total set, which is a "universe" naturally contains anything except
     * those be explicitly excluded from it.
     *
     * @return {@code true} if the total set is excluding nothing
     */
    boolean isTotal ();

    /**
     * True when the element is in the backing set, or outside it if the set is negative.
     */
    boolean contains (E e);

    /**
     * True if every member of the given set is a member of this one.
     */
    boolean containsAll (ComplementableSet<E> set);

    /**
     * True if the two sets share at least one member.
     */
    boolean containsAny (ComplementableSet<E> set);

    ComplementableSet<E> add (E e);

    ComplementableSet<E> remove (E e);

    ComplementableSet<E> addAll (ComplementableSet<E> set);

    ComplementableSet<E> removeAll (ComplementableSet<E> set);

    ComplementableSet<E> retainAll (ComplementableSet<E> set);

    ComplementableSet<E> copyAll (ComplementableSet<E> set);

    /**
     * Removes all members, leaving this an empty set.
     *
     * @return this set
     */
    ComplementableSet<E> clear ();

    /**
     * Makes this the total set (universal set) containing everything.
     *
     * @return this set
     */
    ComplementableSet<E> fill ();

    /**
     * Replaces this set by its complement.
     *
     * @return this set
     */
    ComplementableSet<E> negate ();

    /**
     * Sets whether the backing set lists the excluded members.
     *
     * @return this set
     * @param negative true to make this a negative set
     */
    ComplementableSet<E> setNegative (boolean negative);

    int hashCode ();

    boolean equals (Object o);
}
