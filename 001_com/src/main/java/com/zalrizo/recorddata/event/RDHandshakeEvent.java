/*
 * Event pairing record names with topic names by position. It serializes both arrays after the
 * base event fields, record names first and then topic names.
 */
package com.zalrizo.recorddata.event;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RDHandshakeEvent extends ESEventBase
{
    protected String[] recordNames_;
    protected String[] topicNames_;

    public RDHandshakeEvent()
    {
    }

    public RDHandshakeEvent(String[] recordNames, String[] topicNames)
    {
        // The two arrays are paired by position, so their lengths must match. A null array throws
        // NullPointerException here before the check can run.
        if (recordNames.length != topicNames.length)
            throw new IllegalArgumentException("Record count must be the same as topics count");

        recordNames_ = recordNames;
        topicNames_ = topicNames;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in the event.
     */
    public String[] getRecordNames()
    {
        return recordNames_;
    }

    public String[] getTopicNames()
    {
        return topicNames_;
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder strBuilder) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, strBuilder);

        recordNames_ = UtilityFunctions.readStringArray(in, strBuilder);
        topicNames_ = UtilityFunctions.readStringArray(in, strBuilder);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        UtilityFunctions.writeStringArray(out, recordNames_);
        UtilityFunctions.writeStringArray(out, topicNames_);
    }
}
