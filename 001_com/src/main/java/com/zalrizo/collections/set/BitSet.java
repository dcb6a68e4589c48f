package com.zalrizo.collections.set;

/**
 * java.util.BitSet with a test-and-set operation.
 */
public class BitSet extends java.util.BitSet
{
    private static final long serialVersionUID = 1L;

    public BitSet()
    {
    }

    public BitSet(int nbits)
    {
        super(nbits);
    }

    /**
     * Sets the bit and tells whether it was set before.
     */
    public boolean getAndSet(int bitIndex)
    {
        // The read and the set are separate steps. Without outside locking two threads can both
        // get false for the same bit.
        boolean previous = get(bitIndex);
        if (!previous)
            set(bitIndex);
        return previous;
    }
}
