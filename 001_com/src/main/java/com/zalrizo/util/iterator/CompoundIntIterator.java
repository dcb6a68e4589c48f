/*
 * Chains several int iterators into one sequence, draining each in array order before moving to
 * the next. advance prefetches one value into currentValue, skips exhausted iterators by moving
 * currentIndex, and sets hasMore to false once it passes the last one. The first hasNext performs
 * the initial advance. next returns the prefetched value and advances again, so the underlying
 * iterators are always one value ahead of the caller.
 */
package com.zalrizo.util.iterator;

import com.zalrizo.util.IIntIterator;

import java.util.NoSuchElementException;

public class CompoundIntIterator implements IIntIterator
{
    private IIntIterator iterators[];
    private int currentIndex;
    private int currentValue;
    private boolean notStarted = true;
    private boolean hasMore = true;

    public CompoundIntIterator(IIntIterator... iterators)
    {
        this.iterators = iterators;
        currentIndex = 0;
    }

    public boolean hasNext()
    {
        if (notStarted)
        {
            advance();
            notStarted = false;
        }

        return hasMore;
    }

    public int next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }

        final int res = currentValue;
        advance();

        return res;
    }

    private void advance()
    {
        while (true)
        {
            if (currentIndex >= iterators.length)
            {
                hasMore = false;
                break;
            }

            if (!iterators[currentIndex].hasNext())
            {
                currentIndex++;
            }
            else
            {
                currentValue = iterators[currentIndex].next();
                break;
            }
        }
    }
}
