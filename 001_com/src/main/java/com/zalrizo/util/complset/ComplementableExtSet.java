/*
 * Narrows ComplementableSet so that the complement and every mutating call return this extended
 * type, with the backing set typed as S, letting callers chain calls and reach the concrete set
 * without casts.
 */
package com.zalrizo.util.complset;

import java.util.Set;

public interface ComplementableExtSet<E, S extends Set<E>> extends ComplementableSet<E> {
    /**
     * Returns the backing set with its concrete type S.
     */
    S getBackingSet ();

    ComplementableExtSet<E, S> getComplement ();

    ComplementableExtSet<E, S> add (E e);

    ComplementableExtSet<E, S> remove (E e);

    ComplementableExtSet<E, S> addAll (ComplementableSet<E> set);

    ComplementableExtSet<E, S> removeAll (ComplementableSet<E> set);

    ComplementableExtSet<E, S> retainAll (ComplementableSet<E> set);

    ComplementableExtSet<E, S> copyAll (ComplementableSet<E> set);

    ComplementableExtSet<E, S> clear ();

    ComplementableExtSet<E, S> fill ();

    ComplementableExtSet<E, S> negate ();

    ComplementableExtSet<E, S> setNegative (boolean negative);
}
