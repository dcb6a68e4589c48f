/*
 * Event carrying a source id, topic name and record name, serialized through ESEventBase's
 * externalization hooks. The topic name is written after the base data in writeExternal and read
 * back in readExternal. The source id and record name travel in the custom header, written and
 * read in the same order: int first, then string.
 */
package com.zalrizo.recorddata;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class RDInitialEvent
    extends ESEventBase
{
    String topicName;
    String recordName;
    int uniqueSourceId_;
    
    /**
     * Externalizable deserialization needs a public no-argument constructor; fields stay unset
     * until they are read.
     */
    public RDInitialEvent()
    {
    }

    RDInitialEvent(int uniqueSourceId,
                   String topicName,
                   String recordName)
    {
        this.uniqueSourceId_ = uniqueSourceId;
        this.topicName = topicName;
        this.recordName = recordName;
    }

    public String getTopicName()
    {
        return topicName;
    }

    public String getRecordName()
    {
        return recordName;
    }

    public int getSourceId()
    {
        return uniqueSourceId_;
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        super.writeExternal(out);
        // Topic name follows the base class's data, so readExternal must read it after
        // super.readExternal.
        UtilityFunctions.writeString(out,
                                     topicName);
    }

    @Override
    public void readExternal(ObjectInput in,
                             StringBuilder aHelper)
        throws IOException,
               ClassNotFoundException
    {
        super.readExternal(in,
                           aHelper);
        topicName = UtilityFunctions.readString(in,
                                                aHelper);
    }

    @Override
    protected void readCustomHeaderExternal(ObjectInput in,
                                            StringBuilder aHelper)
        throws IOException,
               ClassNotFoundException
    {
        // Reads must mirror writeCustomHeaderExternal: the int source id, then the record name
        // string.
        uniqueSourceId_ = in.readInt();
        recordName = UtilityFunctions.readString(in,
                                                 aHelper);
    }

    @Override
    protected void writeCustomHeaderExternal(ObjectOutputStream out)
        throws IOException
    {
        out.writeInt(uniqueSourceId_);
        UtilityFunctions.writeString(out,
                                     recordName);
    }

    @Override
    public String toString()
    {
        return "RDInitialEvent - [source: " + uniqueSourceId_ +
               ", topicName: " + topicName +
               ", recordName: " + recordName + "]";
    }

    @Override
    public int getImplId()
    {
        // -2 marks an implementation id that has not been looked up yet
        int cache = implIdCache.get();
        if (-2 != cache)
        {
            return cache;
        }
        // The id is shared by all instances through a static cache; concurrent callers may each
        // look it up, but compareAndSet lets only the first store it and the others return the
        // stored value.
        final int id = EventService.getObjectImplId(this);
        return implIdCache.compareAndSet(-2,
                                         id) ? id : implIdCache.get();
    }

    private static final AtomicInteger implIdCache = new AtomicInteger(-2);
}
