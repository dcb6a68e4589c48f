package com.zalrizo.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Integers written as comma-separated values and ranges, e.g. "5000-5010,6000". Each range is
 * handed to addRange while the text is parsed, so a subclass can check the values.
 */
public class IntegerRanges
{
    /** The ranges in the order given, each {from, to}. */
    private final List<int[]> ranges = new ArrayList<int[]>();

    public IntegerRanges(String text)
    {
        // Empty parts are skipped, so "1,,2", a trailing comma and an empty text are accepted; the
        // empty text gives no ranges.
        for (String part : text.split(","))
        {
            part = part.trim();
            if (part.length() == 0)
                continue;
            // Searching from index 1 lets a leading minus mark a negative number: "-5" is one
            // value, "-5-3" is the range -5 to 3.
            int dash = part.indexOf('-', 1);
            if (dash < 0)
            {
                // A part that is not an int throws NumberFormatException, ending the parse.
                int value = Integer.parseInt(part);
                addRange(value, value);
            }
            else
                addRange(Integer.parseInt(part.substring(0, dash).trim()), Integer.parseInt(part.substring(dash + 1).trim()));
        }
    }

    /**
     * Adds the values from fromValue to toValue, both included.
     */
    public void addRange(int fromValue, int toValue)
    {
        if (toValue < fromValue)
            throw new IllegalArgumentException("Range " + fromValue + "-" + toValue + " ends before it starts");
        ranges.add(new int[] { fromValue, toValue });
    }

    /**
     * The number of values in all ranges.
     */
    public int size()
    {
        int size = 0;
        for (int[] range : ranges)
            size += range[1] - range[0] + 1;
        return size;
    }

    /**
     * The values of the ranges, range by range in the order given.
     */
    public IIntIterator getIntIterator()
    {
        return new IIntIterator()
        {
            private int rangeIndex = 0;
            private long next = ranges.isEmpty() ? 0 : ranges.get(0)[0];

            public boolean hasNext()
            {
                return rangeIndex < ranges.size();
            }

            public int next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                int value = (int) next;
                // At the end of a range the iterator jumps to the start of the next; ranges are
                // neither merged nor sorted, so repeated values come out again.
                if (next == ranges.get(rangeIndex)[1])
                {
                    rangeIndex++;
                    if (rangeIndex < ranges.size())
                        next = ranges.get(rangeIndex)[0];
                }
                else
                    next++;
                return value;
            }
        };
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int[] range : ranges)
        {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(range[0]);
            // A single value prints without a dash, so the text parses back into the same ranges;
            // -5 to -3 prints as "-5--3".
            if (range[1] != range[0])
                sb.append('-').append(range[1]);
        }
        return sb.toString();
    }
}
