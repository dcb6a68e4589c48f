/*
 * Converts state events with the report package's state XML writer and reader, overriding one hook
 * in each. Type naming asks the registry for the converter of the event's class. Parsing hands the
 * XML's string form to the registry, which chooses the converter by the embedded eventType. Both
 * hooks call RPTEventConverterRegistry.getInstance(), so the registry must be initialized first.
 */
package com.zalrizo.report.gate.converters.xml;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.converter.RPTEventConversionException;
import com.zalrizo.report.gate.IRPTEventConverter;
import com.zalrizo.report.gate.RPTEventConverterRegistry;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlStateEventConverter extends RPTXmlAbstractEventConverter {

    private static final String EVENT_TYPE_STRING = "State Event";

    public RPTXmlStateEventConverter() {
        super(new RPTStateEventToXmlConverter(),new RPTXmlToStateEventConverter());
    }

    public Class getEventClass() {
        return RPTStateEvent.class;
    }

    public String getEventTypeString() {
        return EVENT_TYPE_STRING;
    }

    /**
     * If the exact runtime class has no registered converter, naming falls back to the superclass
     * behaviour.
     */
    static class RPTStateEventToXmlConverter extends com.zalrizo.report.converter.xml.state.RPTStateEventToXmlConverter {

        public RPTStateEventToXmlConverter() {
            super(null);
        }

        /**
         * Returns an event type string for the specified event.
         * 
         * @param evt event
         * @return event type string
         */
        protected String getEventTypeString(RPTEvent evt) {
            // Before initialization this is null, and the lookup below would fail with
            // NullPointerException.
            RPTEventConverterRegistry converterRegistry = RPTEventConverterRegistry.getInstance();
            IRPTEventConverter eventConverter = converterRegistry.getEventConverter(evt.getClass());
            return eventConverter != null ? eventConverter.getEventTypeString() : super.getEventTypeString(evt);
        }
    }

    /**
     * Routes parsing back through the registry instead of a fixed converter, so any registered
     * event type can be read here.
     */
    static class RPTXmlToStateEventConverter extends com.zalrizo.report.converter.xml.state.RPTXmlToStateEventConverter {

        public RPTXmlToStateEventConverter() {
            super(null);
        }

        /**
         * Converts an event that was read from the XMLData.
         * 
         * @return Event that was read
         */
        protected RPTEvent convertEvent(XMLData eventData) throws RPTEventConversionException {
            try {
                // The round trip through a string lets the registry re-extract eventType. Its gate
                // exception is rewrapped in the exception type declared by this hook.
                return RPTEventConverterRegistry.getInstance().convertStringToEvent(eventData.stringValue());
            } catch ( com.zalrizo.report.gate.RPTEventConversionException ece ) {
                throw new RPTEventConversionException(ece);
            }
        }
    }
}
