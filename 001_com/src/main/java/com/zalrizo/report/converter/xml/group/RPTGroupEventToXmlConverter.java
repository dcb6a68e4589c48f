/*
 * Serializes a group event into one XML document whose GroupEvent root holds an Event element for
 * each child event. Each child is converted by whatever converter the registry returns for it with
 * RPTXmlEvent as the target. The child's class name is stored in the eventType attribute so the
 * reverse converter can pick the matching converter again.
 */
package com.zalrizo.report.converter.xml.group;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.converter.IRPTEventConverter;
import com.zalrizo.report.converter.RPTEventConversionException;
import com.zalrizo.report.converter.RPTEventConverterRegistry;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.util.xml.XMLData;

public class RPTGroupEventToXmlConverter extends RPTXmlGroupEventConverter {
    
    /**
     * Opaque key returned by getIdentifier; it is never interpreted here.
     */
    private Object identifier;


    public RPTGroupEventToXmlConverter(Object identifier) {
        this.identifier = identifier;
    }

    @Override
    public Object getIdentifier() {
        return identifier;
    }

    @Override
    public RPTEvent convertEvent(RPTEvent eventSource) throws RPTEventConversionException {
        RPTXmlEvent result = null;
        if (eventSource instanceof RPTGroupEvent) {
            RPTGroupEvent groupEvent = (RPTGroupEvent)eventSource;
            XMLData dataRoot = new XMLData();

            dataRoot.setDocumentRoot(dataRoot.createNewElement(getRootElementName()));

            RPTEvent[] events = groupEvent.getEvents();
            for (int i = 0; i != events.length; ++i) {
                IRPTEventConverter converter = 
                        RPTEventConverterRegistry.getInstance().getConverter(events[i], RPTXmlEvent.class);
                // One child without an XML converter makes the whole group yield null, and the
                // partly built document is dropped.
                if (converter == null) {
                    return null;
                }
                
                RPTXmlEvent xmlEvent = (RPTXmlEvent) converter.convertEvent(events[i]);

                XMLData eventData = new XMLData(dataRoot.createNewElement(EVENT_ELEMENT));

                // The type string must be something the reverse converter can load with
                // Class.forName, so an override of getEventTypeString has to keep returning a
                // class name.
                eventData.setAttributeValue(EVENT_TYPE_TAG, getEventTypeString(events[i]));
                eventData.addData(xmlEvent.getXMLData());

                dataRoot.addData(eventData);
            }

            result = new RPTXmlEvent(this, dataRoot, false);
        }

        return result;
    }

    @Override
    public Class getSourceEventClass() {
        return RPTGroupEvent.class;
    }

    @Override
    public Class getResultEventClass() {
        return RPTXmlEvent.class;
    }

    protected String getEventTypeString(RPTEvent event) {
        return event.getClass().getName();
    }

}
