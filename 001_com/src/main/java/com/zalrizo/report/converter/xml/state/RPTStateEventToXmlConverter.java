/*
 * Turns a state event into XML. The group converter first builds the XML event, and this class
 * then adds the event's first and last flags as attributes on the root. The root element name and
 * the accepted source class reach the parent through overrides.
 */
package com.zalrizo.report.converter.xml.state;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.converter.RPTEventConversionException;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.converter.xml.group.RPTGroupEventToXmlConverter;

public class RPTStateEventToXmlConverter extends RPTGroupEventToXmlConverter
		implements IRPTXmlStateEventConverterConstants {

	public RPTStateEventToXmlConverter(Object identifier) {
		super(identifier);
	}

	public RPTEvent convertEvent(RPTEvent source)
			throws RPTEventConversionException {
		RPTXmlEvent xmlEvent = (RPTXmlEvent)super.convertEvent(source);
		
		// The group conversion above has already run on the same source. This cast throws
		// ClassCastException if the source is not a state event.
		RPTStateEvent stateEvent = (RPTStateEvent)source;
		
		xmlEvent.getXMLData().setAttributeValue(IS_FIRST_TAG, stateEvent.isFirst());
		xmlEvent.getXMLData().setAttributeValue(IS_LAST_TAG, stateEvent.isLast());

		return xmlEvent;
	}
		
	public Class getSourceEventClass() {
		return RPTStateEvent.class;
	}
	
	protected String getRootElementName() {
		return STATE_EVENT_ELEMENT;
	}

}
