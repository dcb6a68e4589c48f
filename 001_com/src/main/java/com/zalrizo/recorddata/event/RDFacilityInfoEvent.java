/*
 * Event carrying one RDFacilityInfo object. It is written after the base event fields with
 * standard object serialization and read back in the same order, so RDFacilityInfo must itself be
 * serializable.
 */
package com.zalrizo.recorddata.event;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.recorddata.backup.RDFacilityInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RDFacilityInfoEvent extends ESEventBase
{
    private RDFacilityInfo info_;

    /**
     * The no-argument form leaves the info null until readExternal sets it.
     */
    public RDFacilityInfoEvent()
    {
    }

    public RDFacilityInfoEvent(RDFacilityInfo info)
    {
        info_ = info;
    }

    public RDFacilityInfo getFacilityInfo()
    {
        return info_;
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder strBuilder) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, strBuilder);

        info_ = (RDFacilityInfo)in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        out.writeObject(info_);
    }
}
