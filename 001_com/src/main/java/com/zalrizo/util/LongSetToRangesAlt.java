package com.zalrizo.util;

import com.zalrizo.util.map.ILongCollection;

/**
 * Long ranges read back from their text form, as LongSetToRanges.toString writes it ("1-3,7").
 */
public class LongSetToRangesAlt extends LongSetToRanges
{
    /**
     * Parses the text; null or empty text gives an empty set.
     */
    public static LongSetToRangesAlt fromString(String text)
    {
        LongSetToRangesAlt result = new LongSetToRangesAlt();
        if (text == null)
            return result;
        // Malformed numbers throw NumberFormatException. "-5--2" gives the range -5 to -2, its
        // dash at index 2 splitting the bounds.
        for (String part : text.split(","))
        {
            part = part.trim();
            if (part.length() == 0)
                continue;
            // A '-' after the first character separates the bounds; a leading one is a sign.
            int dash = part.indexOf('-', 1);
            if (dash < 0)
                result.add(Long.parseLong(part));
            else
                result.addRange(Long.parseLong(part.substring(0, dash).trim()), Long.parseLong(part.substring(dash + 1).trim()));
        }
        return result;
    }

    /**
     * Adds every value of every range to the collection.
     */
    public void fillLongCollection(ILongCollection collection)
    {
        for (ILongRange range : this)
        {
            // Stopping on the break rather than on value <= max lets a range ending at
            // Long.MAX_VALUE end instead of wrapping round.
            for (long value = range.getMin(); ; value++)
            {
                collection.add(value);
                if (value == range.getMax())
                    break;
            }
        }
    }
}
