/*
 * Feed event reporting a disconnect. The constructor fixes the status to "disconnected" and adds
 * an error code and an arbitrary serializable payload. Serialization appends the code as a string
 * and the payload as an object after the RDFeedEvent fields, and reading must follow exactly the
 * same order.
 */
package com.zalrizo.recorddata.event;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class RDFeedDisconnectedEvent extends RDFeedEvent
{
    private String errorCode_;
    private Serializable errorInfo_;

    public RDFeedDisconnectedEvent()
    {
    }

    public RDFeedDisconnectedEvent(String facilityName, String errorCode, Serializable info)
    {
        super(facilityName, "disconnected");

        errorCode_ = errorCode;
        errorInfo_ = info;
    }

    public String getErrorCode()
    {
        return errorCode_;
    }

    /**
     * Returns the payload as Object, so callers cast it to the type the sender chose.
     */
    public Object getErrorInfo()
    {
        return errorInfo_;
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder strBuilder) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, strBuilder);

        errorCode_ = UtilityFunctions.readString(in, strBuilder);
        errorInfo_ = (Serializable)in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        UtilityFunctions.writeString(out, errorCode_);
        out.writeObject(errorInfo_);
    }
}
