/*
 * Event that wraps another event. The inner event travels after the base fields through
 * writeObject and is cast back to ESEventBase on read.
 */
package com.zalrizo.recorddata.event;

import com.zalrizo.eventsrvc.event.ESEventBase;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RDReplicationEvent extends ESEventBase
{
    ESEventBase baseEvent_;

    public RDReplicationEvent()
    {
    }

    /**
     * The wrapped event is held by reference, not copied.
     */
    public RDReplicationEvent(ESEventBase baseEvent)
    {
        baseEvent_ = baseEvent;
    }

    public ESEventBase getEvent()
    {
        return baseEvent_;
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder strBuilder) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, strBuilder);

        baseEvent_ = (ESEventBase)in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        out.writeObject(baseEvent_);
    }
}
