package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.Arrays;

/**
 * The set of algorithms used for tracking sequence numbers.
 */
public class SequenceNumberTracker
{
    protected IntToObjectHashMap seqNumArraysByTopicId_;
    protected boolean isMultiThreadedAccess_;
    protected String name_;
    // block size by which the per topic array of sequence numbers indexed by event broker id is allocated
    protected static final int EVENTBROKER_ID_BASE = 100;

    /**
     * Constructor.
     * @param trackerName used in log messages
     * @param isMultiThreadedAccess flag to determine if access should be synchronized
     */
    public SequenceNumberTracker(String trackerName, boolean isMultiThreadedAccess)
    {
        seqNumArraysByTopicId_ = new IntToObjectHashMap();
        isMultiThreadedAccess_ = isMultiThreadedAccess;
        setName(trackerName);
        EventService.getLogFacility().debug().write("Sequence number tracker " + name_ + " is active");
    }

    /**
     * Returns the current tracker name.
     * @return the current tracker name
     */
    public String getName()
    {
        return name_;
    }

    /**
     * Sets the current tracker name.
     * @param trackerName new name to be used
     */
    public void setName(String trackerName)
    {
        if (null != name_)
        {
            EventService.getLogFacility().debug().write("Sequence number tracker " + name_ + " renamed to " + trackerName);
        }
        name_ = trackerName;
    }

    /**
     * Determines if the sequence number on the passed event is out of order or not.
     * @param evt to be inspected
     * @return true if evt is not out of order
     */
    public boolean checkSeqNum(ESEventBase evt)
    {
        // A sequence number of zero or less means the event is not tracked; it always passes and
        // nothing is stored.
        int seqNum = evt.getSeqNum();
        if (0 >= seqNum)
        {
            return true;
        }
        int topicId = evt.getTopic().getTopicId();
        int eventBrokerId = evt.getOriginatingEventBrokerId();
        // This stores seqNum as a side effect, so a rejected out-of-order event still becomes the
        // new previous value.
        int prevSeqNum = getPrevSeqNum(topicId, eventBrokerId, seqNum);
        // A previous value of 0 means this is the first event seen for this topic and broker, and
        // it is always accepted.
        if (0 < prevSeqNum)
        {
            // A value of 1 after a positive previous value is treated as the publisher wrapping
            // around, which TopicEntry.getSeqNum does at Integer.MAX_VALUE. It is logged but
            // accepted.
            if (1 == seqNum)
            {
                EventService.getLogFacility().warning().write(
                    name_ + " sequence number has flipped back to one for " + evt + " originating from " +
                    eventBrokerId + " prevSeqNum=" + prevSeqNum);
            }
            else if (seqNum <= prevSeqNum)
            {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(evt).append(" originating from ").append(eventBrokerId);
                stringBuilder.append(" seqNum=").append(seqNum);
                stringBuilder.append("; ").append(name_);
                stringBuilder.append(" detected out of sequence, prevSeqNum=").append(prevSeqNum);
                EventService.getLogFacility().error().write(stringBuilder);
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the passed sequence number for this topic and eventBrokerId and returns
     * the previously stored one.
     * @param topicId of interest for this sequence number
     * @param eventBrokerId in which we want to store the sequence number
     * @param seqNum sequence number to be stored
     * @return the previous sequence number or 0 if none was stored yet
     */
    protected int getPrevSeqNum(int topicId, int eventBrokerId, int seqNum)
    {
        if (!isMultiThreadedAccess_)
        {
            return getPrevSeqNumImpl(topicId, eventBrokerId, seqNum);
        }
        // The map itself serves as the lock, so growing an array and the read-then-write of a slot
        // happen atomically for each tracker.
        synchronized (seqNumArraysByTopicId_)
        {
            return getPrevSeqNumImpl(topicId, eventBrokerId, seqNum);
        }
    }

    /**
     * Reads the stored value and replaces it with seqNum. A negative eventBrokerId would throw an
     * ArrayIndexOutOfBoundsException.
     */
    protected int getPrevSeqNumImpl(int topicId, int eventBrokerId, int seqNum)
    {
        int[] seqNumArray = (int[]) seqNumArraysByTopicId_.get(topicId);
        if (null == seqNumArray)
        {
            seqNumArray = new int[EVENTBROKER_ID_BASE * (1 + (eventBrokerId / EVENTBROKER_ID_BASE))];
            Arrays.fill(seqNumArray, 0);
            seqNumArraysByTopicId_.put(topicId, seqNumArray);
        }
        else if (seqNumArray.length <= eventBrokerId)
        {
            // Grows in whole blocks that are large enough to contain eventBrokerId, keeping the
            // old values at the same indices.
            int tmpArray[] = new int[EVENTBROKER_ID_BASE * (1 + (eventBrokerId / EVENTBROKER_ID_BASE))];
            Arrays.fill(tmpArray, 0);
            for (int ii = seqNumArray.length - 1; 0 <= ii; --ii)
            {
                tmpArray[ii] = seqNumArray[ii];
            }
            // The grown array replaces the old one in the map so that later lookups see the larger
            // array.
            seqNumArraysByTopicId_.put(topicId, tmpArray);
            seqNumArray = tmpArray;
        }

        int prevSeqNum = seqNumArray[eventBrokerId];
        seqNumArray[eventBrokerId] = seqNum;
        return prevSeqNum;
    }
}
