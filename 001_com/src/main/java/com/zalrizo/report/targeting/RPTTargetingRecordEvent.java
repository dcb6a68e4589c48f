/*
 * Record event raised by a targeting event source that also carries the id of the subscription it
 * answers and whether it was requested or sent unsolicited. Both extra fields are written after
 * the base event's data and read back in the same order. The no-argument constructor lets the
 * serialization machinery create an empty event that readExternal then fills.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Event for RPTTargetingGroup upstream.
 */
public class RPTTargetingRecordEvent extends RPTRecordEvent
{
    private static final long serialVersionUID = 8452935736454955621L;

    /**
     * Opaque here: it is only stored, serialized and printed.
     */
    private Object subscriptionId;
    /** Indicates whether event was requested, or unsolicited. */
    private boolean requested = false;

    /** For {@link java.io.Externalizable}. */
    public RPTTargetingRecordEvent()
    {
        super();
    }

    /**
     * Builds the event without an event context; the other constructor passes one through to
     * RPTRecordEvent.
     */
    @Deprecated
    public RPTTargetingRecordEvent(IRPTTargetingEventSource source, Object subscriptionId,
                                   IRPTRecord record, boolean requested, boolean snapshot)
    {
        super(source, 2, record, snapshot);

        this.subscriptionId = subscriptionId;
        this.requested = requested;
    }

    public RPTTargetingRecordEvent(IRPTTargetingEventSource source, Object subscriptionId,
                                   IRPTEventContext eventContext, IRPTRecord record,
                                   boolean requested,
                                   boolean snapshot)
    {
        super(source, eventContext, 2, record, snapshot);

        this.subscriptionId = subscriptionId;
        this.requested = requested;
    }

    public String getTargetingSourceName()
    {
        // Both constructors take an IRPTTargetingEventSource as the source, so the cast holds for
        // events built through them.
        return ((IRPTTargetingEventSource)getSource()).getName();
    }

    public Object getSubscriptionId()
    {
        return subscriptionId;
    }

    /**
     * Indicates whether event was requested, or unsolicited.
     */
    public boolean isRequested()
    {
        return requested;
    }

    // =============
    // Serialization
    // =============

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        out.writeObject(subscriptionId);
        out.writeBoolean(requested);
    }

    /**
     * Must read in exactly the order writeExternal writes, base fields, then subscriptionId, then
     * requested; changing one side alone misreads the stream.
     */
    @Override
    public void readExternal(ObjectInput in, StringBuilder sb)
            throws IOException, ClassNotFoundException
    {
        super.readExternal(in, sb);
        subscriptionId = in.readObject();
        requested = in.readBoolean();
    }

    // ==============
    // Object methods
    // ==============

    @Override
    protected String paramString(int id)
    {
        return "subscriptionId_=" + subscriptionId + "; " + super.paramString(id);
    }
}
