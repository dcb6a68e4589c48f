package com.zalrizo.util;

/**
 * <p>
 * Provides a default implementation for {@link #areEntitiesEqual(Object, Object)} assuming subclasses are provided with
 * support for {@link #isEmptyEntity(Object)}.
 * 
 * @param <E>
 *            is the Entity type that the {@link IEntityLoader} interacts with.
 */
public abstract class AbstractEntityLoader<E> implements IEntityLoader<E> {
    /**
     * <p>
     * Compares the specified values for equality and ensures that<br/>
     * when <tt>null</tt>, <tt>new E()</tt> may equal <tt>null</tt>.
     */
    @Override
    public boolean areEntitiesEqual(E e1, E e2) {
        // A null and an empty entity compare equal in either order, and two empty entities are
        // equal even when eq says they differ.
        return UtilityFunctions.eq(e1, e2) || (e1 == null && isEmptyEntity(e2)) || (e2 == null && isEmptyEntity(e1))
                || (e1 != null && e2 != null && isEmptyEntity(e1) && isEmptyEntity(e2));
    }

    /**
     * Assertion of support provided to {@link #areEntitiesEqual(Object, Object)} to determine whether the passed in
     * entity is empty and should be considered as equal to <tt>null</tt>.
     */
    protected abstract boolean isEmptyEntity(E entity);
}
