/*
 * Grows a size by multiplying by the factor until the target is reached; with factor 2, current 3
 * and target 20 it yields 6, 12, then 24.
 */
package com.zalrizo.util.growpolicy;

public class GeometricGrowPolicy implements IGrowPolicy
{
    private final int factor;

    public GeometricGrowPolicy(int factor)
    {
        this.factor = factor;
    }


    public int growSize(int currentSize, int target) throws GrowException
    {
        int newSize = nextSize(currentSize);
        while (newSize < target)
        {
            // Math.max lifts a zero size to 1, so growth can proceed from an empty start.
            newSize = nextSize(Math.max(newSize, 1));
        }
        return newSize;
    }

    private int nextSize(final int currentSize)
    {
        return factor * currentSize;
    }
}
