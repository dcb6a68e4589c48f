/*
 * Walks the set bits of a BitSet by calling nextSetBit from one past the last returned bit,
 * beginning at startValue. fetchNextBit caches the found bit in nextBit, so a hasNext followed by
 * next searches only once, and a negative result means no bits remain. reset and setStartValue
 * restart the walk from startValue.
 */
package com.zalrizo.util.iterator;

import com.zalrizo.collections.set.BitSet;

import java.util.NoSuchElementException;

public class BitSetIntIterator implements IIntResettableIterator
{
    private BitSet bitSet;
    private int startValue = 0;
    private int searchFrom = 0;
    /**
     * -1 marks an empty cache. With bits 3 and 7 set, next returns 3 and sets searchFrom to 4, so
     * the following fetch finds 7.
     */
    private int nextBit = -1;

    public BitSetIntIterator(BitSet bitSet)
    {
        this.bitSet = bitSet;
    }

    public void setStartValue(int startValue)
    {
        this.startValue = startValue;
        reset();
    }

    public void reset()
    {
        nextBit = -1;
        searchFrom = startValue;
    }

    public boolean hasNext()
    {
        return (fetchNextBit() >= 0);
    }

    public int next()
    {
        int res = fetchNextBit();
        if (res < 0)
        {
            throw new NoSuchElementException();
        }

        nextBit = -1;
        searchFrom = res + 1;

        return res;
    }

    private int fetchNextBit()
    {
        if (nextBit < 0)
        {
            nextBit = bitSet.nextSetBit(searchFrom);
        }

        return nextBit;
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
