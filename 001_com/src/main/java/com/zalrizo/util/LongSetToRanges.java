package com.zalrizo.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A set of longs kept as ranges of consecutive values: adding 1, 2, 3 and 7 gives the ranges 1-3
 * and 7-7. The ranges are iterated in ascending order.
 */
public class LongSetToRanges implements Iterable<ILongRange>
{
    /** Range start to range end, both included; ranges neither overlap nor touch. */
    private final TreeMap<Long, Long> ranges = new TreeMap<Long, Long>();

    public void add(long value)
    {
        addRange(value, value);
    }

    public void addAll(long[] values)
    {
        for (long value : values)
            add(value);
    }

    /**
     * Adds every value from min to max, merging with the ranges it overlaps or touches.
     */
    public void addRange(long min, long max)
    {
        Map.Entry<Long, Long> before = ranges.floorEntry(min);
        // min - 1 wraps round at Long.MIN_VALUE, hence the guard; a range starting there is merged
        // by the loop below instead. With 1-3 stored, adding 4 gives 3 >= 3, so the new range
        // starts at 1.
        if (before != null && before.getValue() >= min - 1 && min != Long.MIN_VALUE)
        {
            min = before.getKey();
            max = Math.max(max, before.getValue());
        }
        // Swallow every range that starts within or right after the new one.
        Map.Entry<Long, Long> next;
        // max + 1 wraps round at Long.MAX_VALUE, so then every later range is swallowed. The range
        // found above starts at min and is removed here too. With 1-3 and 5-6 stored, adding 4
        // leaves one range, 1-6.
        while ((next = ranges.ceilingEntry(min)) != null && (max == Long.MAX_VALUE || next.getKey() <= max + 1))
        {
            max = Math.max(max, next.getValue());
            ranges.remove(next.getKey());
        }
        ranges.put(min, max);
    }

    public Iterator<ILongRange> iterator()
    {
        // The ranges are copied into a list, so adding values while iterating does not break the
        // iteration.
        List<ILongRange> list = new ArrayList<ILongRange>(ranges.size());
        for (final Map.Entry<Long, Long> entry : ranges.entrySet())
        {
            list.add(new ILongRange()
            {
                public long getMin()
                {
                    return entry.getKey();
                }

                public long getMax()
                {
                    return entry.getValue();
                }
            });
        }
        return list.iterator();
    }

    /**
     * The ranges separated by commas, a range as "min-max" or a single value, e.g. "1-3,7".
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, Long> entry : ranges.entrySet())
        {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(entry.getKey());
            // equals, not ==, since boxed Longs outside the small cached range are distinct
            // objects.
            if (!entry.getKey().equals(entry.getValue()))
                sb.append('-').append(entry.getValue());
        }
        return sb.toString();
    }
}
