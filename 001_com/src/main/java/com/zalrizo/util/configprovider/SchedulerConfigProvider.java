package com.zalrizo.util.configprovider;

import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Schedule read from an XML element: its startDelay attribute (milliseconds, 0 when absent) and
 * one DateSet child per set of matching times, e.g.
 * <pre>
 * &lt;ScheduledCommand command="..." startDelay="0"&gt;
 *   &lt;DateSet hour="9-17" minute="0" second="0"/&gt;
 * &lt;/ScheduledCommand&gt;
 * </pre>
 * Each attribute of a DateSet (year, month, day, hour, minute, second, millisecond) is a number or
 * a range "from-till"; an absent attribute or "*" matches every value. Months count from 1.
 */
public class SchedulerConfigProvider implements ISchedulerConfigProvider
{
    public static final String CFG_DATE_SET = "DateSet";
    public static final String CFG_START_DELAY = "startDelay";

    private final List<DateSet> dateSets = new ArrayList<DateSet>();
    private long startDelay = 0;

    /**
     * Empty schedule, starting immediately.
     */
    public SchedulerConfigProvider()
    {
    }

    public SchedulerConfigProvider(XMLData element)
    {
        // A startDelay that is not a whole number makes the constructor throw
        // NumberFormatException.
        startDelay = Long.parseLong(element.getAttributeStringValue(CFG_START_DELAY, "0").trim());
        for (Iterator<XMLData> it = element.getDocumentPartsByTagName(CFG_DATE_SET); it.hasNext();)
        {
            XMLData dateSet = it.next();
            dateSets.add(new DateSet(
                    range(dateSet, "year", Calendar.YEAR),
                    range(dateSet, "month", Calendar.MONTH),
                    range(dateSet, "day", Calendar.DAY_OF_MONTH),
                    range(dateSet, "hour", Calendar.HOUR_OF_DAY),
                    range(dateSet, "minute", Calendar.MINUTE),
                    range(dateSet, "second", Calendar.SECOND),
                    range(dateSet, "millisecond", Calendar.MILLISECOND)));
        }
    }

    private static Range range(XMLData dateSet, String attribute, int field)
    {
        String text = dateSet.getAttributeStringValue(attribute, "*").trim();
        // An empty attribute matches every value, the same as "*".
        if (text.isEmpty() || "*".equals(text))
            return new Range(field);
        // The dash is searched from index 1, so a leading minus stays a sign: "-5" is one value,
        // "1-5" is a range.
        int dash = text.indexOf('-', 1);
        if (dash < 0)
            return new Range(field, Integer.parseInt(text));
        return new Range(field, Integer.parseInt(text.substring(0, dash).trim()), Integer.parseInt(text.substring(dash + 1).trim()));
    }

    /**
     * Raw iterator over the DateSet objects, in the order the DateSet elements appear.
     */
    public Iterator getDateSetIterator()
    {
        return dateSets.iterator();
    }

    public long getStartDelay()
    {
        return startDelay;
    }
}
