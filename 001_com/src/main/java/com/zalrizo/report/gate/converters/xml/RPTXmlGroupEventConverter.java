/*
 * Converts group events with the report package's group XML writer and reader. It overrides one
 * hook in each so that event type naming and event parsing go through the registry rather than
 * fixed converters. The writer names an event's type by the converter registered for its class.
 * The reader turns XML back into an event by passing its string form to the registry. Both hooks
 * therefore need RPTEventConverterRegistry to be initialized before use.
 */
package com.zalrizo.report.gate.converters.xml;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.converter.RPTEventConversionException;
import com.zalrizo.report.gate.IRPTEventConverter;
import com.zalrizo.report.gate.RPTEventConverterRegistry;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlGroupEventConverter extends RPTXmlAbstractEventConverter {

    private static final String EVENT_TYPE_STRING = "Group Event";

    public RPTXmlGroupEventConverter() {
        super(new RPTGroupEventToXmlConverter(),new RPTXmlToGroupEventConverter());
    }

    public Class getEventClass() {
        return RPTGroupEvent.class;
    }

    public String getEventTypeString() {
        return EVENT_TYPE_STRING;
    }

    /**
     * The lookup uses the exact runtime class of the event. A subclass with no converter of its
     * own therefore falls back to the superclass's naming.
     */
    static class RPTGroupEventToXmlConverter extends com.zalrizo.report.converter.xml.group.RPTGroupEventToXmlConverter {

        public RPTGroupEventToXmlConverter() {
            super(null);
        }

        /**
         * Returns an event type string for the specified event.
         * 
         * @param evt event
         * @return event type string
         */
        protected String getEventTypeString(RPTEvent evt) {
            // getInstance returns null before initialization, and the next line would then throw
            // NullPointerException.
            RPTEventConverterRegistry converterRegistry = RPTEventConverterRegistry.getInstance();
            IRPTEventConverter eventConverter = converterRegistry.getEventConverter(evt.getClass());
            return eventConverter != null ? eventConverter.getEventTypeString() : super.getEventTypeString(evt);
        }
    }

    /**
     * The reader hook serialises the XML back to a string so the registry can extract its
     * eventType and choose a converter.
     */
    static class RPTXmlToGroupEventConverter extends com.zalrizo.report.converter.xml.group.RPTXmlToGroupEventConverter {

        public RPTXmlToGroupEventConverter() {
            super(null);
        }

        /**
         * Converts an event that was read from the XMLData.
         * 
         * @return Event that was read
         */
        protected RPTEvent convertEvent(XMLData eventData) throws RPTEventConversionException {
            try {
                // The gate's conversion exception is rewrapped as the report converter package's
                // exception, which this hook declares.
                return RPTEventConverterRegistry.getInstance().convertStringToEvent(eventData.stringValue());
            } catch ( com.zalrizo.report.gate.RPTEventConversionException ece ) {
                throw new RPTEventConversionException(ece);
            }
        }
    }
}
