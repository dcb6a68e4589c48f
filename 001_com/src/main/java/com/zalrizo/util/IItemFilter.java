package com.zalrizo.util;

/**
 * Decides which items are kept.
 */
public interface IItemFilter<T>
{
    /**
     * True keeps the item; false leaves it out.
     */
    public boolean accept(T item);
}
