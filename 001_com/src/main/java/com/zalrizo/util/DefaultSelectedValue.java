/*
 * Keeps selected values in its own ArrayList, filled from a collection, an iterator or an array in
 * their order, and hands that list to the SelectedValue base through returnValueSet.
 */
package com.zalrizo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DefaultSelectedValue extends SelectedValue
{
    public DefaultSelectedValue()
    {
        values_ = new ArrayList();
    }


    public DefaultSelectedValue(Collection c)
    {
        values_ = new ArrayList(c);
    }

    public DefaultSelectedValue(Iterator iterator)
    {
        values_ = new ArrayList();
        // The iterator is consumed to its end.
        while(iterator.hasNext())
        {
            values_.add(iterator.next());
        }
    }

    public DefaultSelectedValue(Object[] o)
    {
        values_ = new ArrayList();
        for(int i = 0; i < o.length; ++i)
        {
            values_.add(o[i]);
        }
    }

    /**
     * Uses the list's equals-based contains, so a null argument matches a null element.
     */
    public boolean contains(Object o)
    {
        return returnValueSet().contains(o);
    }


    protected ArrayList values_;

    @Override
    protected ArrayList returnValueSet()
    {
        return values_;
    }
}
