/*
 * Base feed event holding a facility name, a provider name and a feed status as strings. The
 * subclasses shown here call super.readExternal and super.writeExternal first, so these three
 * strings lead their own data in the stream.
 */
package com.zalrizo.recorddata.event;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RDFeedEvent extends ESEventBase
{
    protected String facilityName_;
    protected String providerName_;
    protected String feedStatus_;

    public RDFeedEvent()
    {
    }

    public RDFeedEvent(String facilityName, String feedStatus)
    {
        providerName_ = facilityName;
        feedStatus_ = feedStatus;
    }

    public void setName(String name)
    {
        facilityName_ = name;
    }

    public String getName()
    {
        return facilityName_;
    }

    public String getProviderName()
    {
        return providerName_;
    }

    public String getFeedStatus()
    {
        return feedStatus_;
    }

    @Override
    public String toString()
    {
        // Formats as ShortName[name::provider: status], and null fields print as "null" through
        // string concatenation.
        return UtilityFunctions.getShortClassName(getClass()) + "[" + getName() + "::" + getProviderName() + ": "
               + feedStatus_ + "]";
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder strBuilder) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, strBuilder);

        // The three strings are read in the order writeExternal wrote them. Changing either side
        // alone shifts every later field, including subclass data.
        facilityName_ = UtilityFunctions.readString(in, strBuilder);
        providerName_ = UtilityFunctions.readString(in, strBuilder);
        feedStatus_ = UtilityFunctions.readString(in, strBuilder);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        UtilityFunctions.writeString(out, facilityName_);
        UtilityFunctions.writeString(out, providerName_);
        UtilityFunctions.writeString(out, feedStatus_);
    }
}
