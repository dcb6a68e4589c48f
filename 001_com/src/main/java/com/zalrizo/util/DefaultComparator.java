/*
 * Orders any two values, falling back to text comparison when natural ordering can't apply.
 */
package com.zalrizo.util;

public class DefaultComparator<T> implements IComparator<T> {

    @Override
    public int compare(T a, T b)
    {
        int result;

        if(null != a && null != b)
        {
            // Same-class Comparables use compareTo; mixed classes compare toString text.
            if(a.getClass() == b.getClass() && a instanceof Comparable)
            {
                result = ((Comparable) a).compareTo(b);
            }
            else
            {
                result = a.toString().compareTo(b.toString());
            }
        }
        else
        {
            // Null sorts first: (x, null) gives 1, (null, x) gives -1, two nulls give 0.
            result = (null != a ? 1 : (null != b ? -1 : 0));
        }
        return result;
    }
    
}
