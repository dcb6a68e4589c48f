/*
 * Fixed-size ring of cumulative CPU time samples: next_ is the slot the next put overwrites, and
 * the newest value sits just before it.
 */
package com.zalrizo.util.diagnostics.cpu;

import java.util.Arrays;

class CpuTimeHistory
{
    private final long[] data_;
    private int next_;

    CpuTimeHistory(int historySize, long initialValue)
    {
        if (historySize <= 0)
            throw new IllegalArgumentException("size = " + historySize);

        data_ = new long[historySize];
        // Pre-filling with the first sample makes diff return 0 for windows not yet covered,
        // instead of a whole cumulative total.
        Arrays.fill(data_, initialValue);
    }

    void put(long e)
    {
        data_[next_++] = e;
        if (next_ == data_.length)
            next_ = 0;
    }

    long get(int index)
    {
        checkDistance(index);

        // Index 0 is the newest sample and index 1 the one before, wrapping past slot 0 to the end
        // of the array.
        int i = next_ - index - 1;
        if (i < 0)
            i += data_.length;

        return data_[i];
    }

    long diff(int distance)
    {
        checkDistance(distance);

        int last = next_ - 1;
        if (last < 0)
            last = data_.length - 1;

        // For example, with size 4 and next_ 1, last is 0, and distance 1 gives first 3, the slot
        // before last in ring order.
        int first = last - distance;
        if (first < 0)
            first += data_.length;

        return data_[last] - data_[first];
    }

    void checkDistance(int distance)
    {
        // The largest allowed distance is size - 1, which is why the monitors size the history as
        // the maximum distance plus one.
        if (distance < 0 || distance >= data_.length)
            throw new IllegalArgumentException("distance = " + distance + "; where size = " + data_.length);
    }
}
