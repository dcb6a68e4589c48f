/*
 * Base for both status-event converters, holding the element and attribute names they share so the
 * XML written by one matches what the other reads.
 */
package com.zalrizo.report.converter.xml.eventsourcestatus;

import com.zalrizo.report.converter.IRPTEventConverter;

public abstract class RPTXmlEventSourceStatusEventConverter implements IRPTEventConverter {

    protected String getRootElementName(){
        return EVENT_SOURCE_EVENT_ELEMENT;
    }
    protected final static String EVENT_SOURCE_EVENT_ELEMENT = "EventSourceStatusEvent";
    protected final static String EVENT_SOURCE_EVENT_ACTION = "action";
    protected final static String EVENT_CLASS_TAG = "class";
}
