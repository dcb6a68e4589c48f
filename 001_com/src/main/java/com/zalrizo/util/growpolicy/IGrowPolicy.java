/*
 * Computes a new size reaching target from currentSize, or throws GrowException.
 */
package com.zalrizo.util.growpolicy;

public interface IGrowPolicy
{
    public int growSize(int currentSize, int target) throws GrowException;
}
