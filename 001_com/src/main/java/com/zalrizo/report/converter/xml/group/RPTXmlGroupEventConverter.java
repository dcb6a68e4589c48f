/*
 * Element and attribute names shared by both group converters so the written and the read XML
 * match; subclasses may rename the root by overriding getRootElementName.
 */
package com.zalrizo.report.converter.xml.group;

import com.zalrizo.report.converter.IRPTEventConverter;

public abstract class RPTXmlGroupEventConverter implements IRPTEventConverter {
    static protected final String GROUP_EVENT_ELEMENT = "GroupEvent";
    static protected final String EVENT_ELEMENT = "Event";
    static protected final String EVENT_TYPE_TAG = "eventType";
    
    protected String getRootElementName() {
        return GROUP_EVENT_ELEMENT;
    }
}
