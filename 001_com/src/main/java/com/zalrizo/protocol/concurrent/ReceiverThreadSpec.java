/*
 * Configuration for ReceiverThread, kept in XML. Its only extra setting is thread priority, stored
 * in the threadPriority attribute and read as NORM_PRIORITY when that attribute is absent. The
 * no-argument constructor starts from an empty Protocol element.
 */
package com.zalrizo.protocol.concurrent;

import com.zalrizo.protocol.ProtocolSpecBase;
import com.zalrizo.util.xml.XMLData;

public class ReceiverThreadSpec 
    extends ProtocolSpecBase 
{
    private static final long serialVersionUID = 1;
    public static final String ATTR_THREAD_PRIORITY = "threadPriority";
    public ReceiverThreadSpec()
    {
        this(XMLData.valueOf("<?xml version=\"1.0\"?>\n<Protocol/>"));
    }
    public ReceiverThreadSpec(XMLData configData)
    {
        super(configData);
    }
    public void setThreadPriority(int priority)
    {
        configData_.setAttributeValue(ATTR_THREAD_PRIORITY, priority);
    }
    public int getThreadPriority()
    {
        return configData_.getAttributeIntValue(ATTR_THREAD_PRIORITY, Thread.NORM_PRIORITY);
    }
    public ReceiverThreadSpec clone()
    {
        return (ReceiverThreadSpec)super.clone();
    }
}
