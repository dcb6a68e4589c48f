/*
 * Feed event carrying an informational code and an optional serializable payload alongside a
 * caller-supplied feed status. The code and payload follow the RDFeedEvent fields in the stream,
 * written as a string and then an object, and they are read back in that order.
 */
package com.zalrizo.recorddata.event;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class RDFeedInfoEvent extends RDFeedEvent
{
    private String infoCode_;
    private Serializable info_;

    public RDFeedInfoEvent()
    {
    }

    public RDFeedInfoEvent(String facilityName, String feedStatus, String infoCode, Serializable info)
    {
        super(facilityName, feedStatus);

        infoCode_ = infoCode;
        info_ = info;
    }

    public String getInfoCode()
    {
        return infoCode_;
    }

    /**
     * Returns the payload as Object, so callers cast it to whatever type the sender supplied.
     */
    public Object getAdditionalData()
    {
        return info_;
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder strBuilder) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, strBuilder);

        infoCode_ = UtilityFunctions.readString(in, strBuilder);
        info_ = (Serializable)in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        UtilityFunctions.writeString(out, infoCode_);
        out.writeObject(info_);
    }
}
