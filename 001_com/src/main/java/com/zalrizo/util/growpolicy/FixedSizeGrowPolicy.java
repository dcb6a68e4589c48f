/*
 * Refuses any growth by always throwing GrowException, whatever sizes are passed.
 */
package com.zalrizo.util.growpolicy;

public class FixedSizeGrowPolicy implements IGrowPolicy
{
    public int growSize(int min, int max) throws GrowException
    {
        throw new GrowException("cannot grow");
    }
}
