/*
 * Grows a size by adding a fixed step at least once and then until the target is reached; with
 * step 10, current 5 and target 32 it yields 15, then 25, then 35.
 */
package com.zalrizo.util.growpolicy;

public class ArithmeticGrowPolicy implements IGrowPolicy
{
    private final int step;

    public ArithmeticGrowPolicy(int step)
    {
        this.step = step;
    }

    public int growSize(int currentSize, int target) throws GrowException
    {
        int newSize = nextSize(currentSize);
        while (newSize < target)
        {
            newSize = nextSize(newSize);
        }
        return newSize;
    }

    private int nextSize(final int currentSize)
    {
        return step + currentSize;
    }
}
