/*
 * Rebuilds a group event from XML written in the GroupEvent layout. The document's root part is
 * located, and each Event element under it is turned back into an event by the converter the
 * registry holds for its eventType class. The children keep their document order in the new group.
 * Input that is not an XML event, or has no XML data, gives null rather than an error.
 */
package com.zalrizo.report.converter.xml.group;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.converter.IRPTEventConverter;
import com.zalrizo.report.converter.RPTEventConversionException;
import com.zalrizo.report.converter.RPTEventConverterRegistry;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlToGroupEventConverter extends RPTXmlGroupEventConverter {

    private Object identifier;

    public RPTXmlToGroupEventConverter(Object identifier) {
        this.identifier = identifier;
    }

    @Override
    public Object getIdentifier() {
        return identifier;
    }

    @Override
    public RPTEvent convertEvent(RPTEvent eventSource) throws RPTEventConversionException {
        RPTEvent result = null;
        if (eventSource instanceof RPTXmlEvent) {
            XMLData data = ((RPTXmlEvent)eventSource).getXMLData();
            if (data != null) {
                // A missing root part is an error, unlike a null data object, which simply yields
                // null.
                XMLData rootData = data.getDocumentPart(getRootElementName());
                if (rootData == null) {
                    throw new RPTEventConversionException(XMLException.createElementNotFound(GROUP_EVENT_ELEMENT));
                }
                
                ISizedIterator it = rootData.getDocumentPartsByTagName(EVENT_ELEMENT);
                // The iterator's size fixes the array length, so exactly that many next calls
                // follow.
                RPTEvent[] events = new RPTEvent[it.size()];

                for (int i = 0; i != events.length; ++i) {
                    events[i] = convertEvent((XMLData)it.next());
                }
                
                result = createGroupEvent(this, events, false);
            }
        }

        return result;
    }

    @Override
    public Class getSourceEventClass() {
        return RPTXmlEvent.class;
    }

    @Override
    public Class getResultEventClass() {
        return RPTGroupEvent.class;
    }

    protected RPTEvent createGroupEvent(Object source, RPTEvent[] events, boolean volatileEvent) {
        return new RPTGroupEvent(source, events, volatileEvent);
    }

    /**
     * Each Event element is wrapped as its own XML event with this converter as source, so a child
     * converter that looks up its root part, as the record one does with RecordEvent, finds it
     * inside this element.
     */
    protected RPTEvent convertEvent(XMLData data) throws RPTEventConversionException {
        try {
            RPTXmlEvent xmlEvent = new RPTXmlEvent(this, data, false);

            // An unknown class name, a missing attribute or a missing converter becomes a
            // conversion exception.
            String eventType = data.getAttributeStringValue(EVENT_TYPE_TAG);
            if (eventType == null) {
                throw new ClassNotFoundException(EVENT_TYPE_TAG);
            }
            Class eventClass = Class.forName(eventType);
            // The lookup pairs this XML event with the target class named in the attribute, so the
            // registry must hold a converter from RPTXmlEvent to that class.
            IRPTEventConverter converter = RPTEventConverterRegistry.getInstance().getConverter(xmlEvent, eventClass);
            if (converter == null) {
                throw new ClassNotFoundException(eventClass.getName());
            }

            return converter.convertEvent(xmlEvent);
        } catch (ClassNotFoundException error) {
            throw new RPTEventConversionException(error);
        }
    }
    
}
