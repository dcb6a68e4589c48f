/*
 * Keeps numbers paired with millisecond timestamps in two parallel circular lists that share
 * indices and are ordered by time, and drops entries that have aged out of a sliding window. add
 * inserts each pair at its time-ordered position. remove(long) trims from the oldest end and can
 * move the trimmed pairs into another list. The mutators change both lists together, so index i
 * names one pair.
 */
package com.zalrizo.util;

import com.zalrizo.util.growpolicy.GeometricGrowPolicy;
import com.zalrizo.util.growpolicy.IGrowPolicy;

public class TimeWindowNumericList
{
    public TimeWindowNumericList(long aWindowInMillis, int aCapacity)
    {
        this(aWindowInMillis, aCapacity, new GeometricGrowPolicy(2));
    }

    public TimeWindowNumericList(long aWindowInMillis, int aCapacity, IGrowPolicy aGrowPolicy)
    {
        values_ = new CircularNumericList(aCapacity, aGrowPolicy);
        times_ = new CircularNumericList(aCapacity, aGrowPolicy);
        timeWindowInMsec_ = aWindowInMillis;
    }

    public long getTimeWindow()
    {
        return timeWindowInMsec_;
    }

    public boolean ensureCapacity(int aCapacity)
    {
        if(!times_.ensureCapacity(aCapacity))
            return false;
        if(!values_.ensureCapacity(aCapacity))
            return false;
        return true;
    }

    public void setTimeWindow(long aTimeWindowInMsec)
    {
        timeWindowInMsec_ = aTimeWindowInMsec;
    }

    public int add(double aValue)
    {
        return add(aValue, System.currentTimeMillis());
    }

    /**
     * Scans from the newest end for the last entry whose time is not later than aTimeInMillis and
     * inserts just after it, so equal times keep their arrival order; e.g. times 10, 20, 30 with a
     * new time of 20 give index 2. Returns the insertion index, or -1 if either list refuses the
     * add.
     */
    public int add(double aValue, long aTimeInMillis)
    {
        for(int i = times_.size() - 1; i >= 0; i--)
            if((long)times_.get(i) <= aTimeInMillis)
            {
                if(!times_.add(i + 1, (double)aTimeInMillis))
                    return -1;
                if(!values_.add(i + 1, aValue))
                {
                    // Undoes the timestamp insert so both lists keep the same length when the
                    // value insert fails.
                    times_.remove(i + 1);
                    return -1;
                } else
                    return i + 1;
            }

        // Reached when the list is empty or every stored time is later; the entry is put at the
        // head.
        if(!times_.add(0, (double)aTimeInMillis))
            return -1;
        if(!values_.add(0, aValue))
        {
            times_.remove(0);
            return -1;
        } else
            return 0;
    }

    public void clear()
    {
        times_.clear();
        values_.clear();
    }

    public double getValue(int index)
    {
        return values_.get(index);
    }

    public long getTimestamp(int index)
    {
        return (long)times_.get(index);
    }

    public boolean isEmpty()
    {
        return values_.isEmpty();
    }

    public void remove()
    {
        remove(System.currentTimeMillis());
    }

    public void remove(long aLaterThisTimeInMillis)
    {
        remove(aLaterThisTimeInMillis, null);
    }

    public void remove(long aLaterThisTimeInMillis, TimeWindowNumericList aRemovedList)
    {
        // A window of zero or less turns expiry off.
        if(timeWindowInMsec_ <= 0L)
            return;
        while(!times_.isEmpty())
        {
            // Stops at the first entry that is no more than one window old; e.g. with a window of
            // 1000 at time 5000, a head stamped 3900 (age 1100) is removed but one stamped 4000
            // (age 1000) is kept. Entries are time-ordered, so everything after it is newer and
            // stays.
            if(aLaterThisTimeInMillis - (long)times_.get(0) <= timeWindowInMsec_)
                break;
            if(null != aRemovedList)
                aRemovedList.add(values_.remove(0), (long)times_.remove(0));
            else
            {
                times_.remove(0);
                values_.remove(0);
            }
        }
    }

    public double remove(int index)
    {
        times_.remove(index);
        return values_.remove(index);
    }

    public int size()
    {
        return values_.size();
    }
    public double[] toArray()
    {
        return values_.toArray();
    }
    public double[] toArray(double ad[])
    {
        return values_.toArray(ad);
    }

    /**
     * values_ and times_ hold the value and timestamp of one entry at the same index; timestamps
     * are stored as doubles and cast back to long when read.
     */
    protected final CircularNumericList values_;
    protected final CircularNumericList times_;
    protected long timeWindowInMsec_;
}
