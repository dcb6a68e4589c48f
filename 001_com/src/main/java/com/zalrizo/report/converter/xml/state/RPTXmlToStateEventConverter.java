/*
 * Rebuilds a state event from XML. convertEvent reads the first and last flags from the root's
 * attributes into instance fields and then runs the group converter's conversion. createGroupEvent
 * builds the state event from those fields, with the default complete-state query and the given
 * updates and volatile flag.
 */
package com.zalrizo.report.converter.xml.state;

import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.converter.RPTEventConversionException;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.converter.xml.group.RPTXmlToGroupEventConverter;

public class RPTXmlToStateEventConverter extends RPTXmlToGroupEventConverter 
		implements IRPTXmlStateEventConverterConstants {
	
	public RPTXmlToStateEventConverter(Object identifier) {
		super(identifier);
	}

	public Class getResultEventClass() {
		return RPTStateEvent.class;
	}
	
	protected String getRootElementName() {
		return STATE_EVENT_ELEMENT;
	}
	
	/**
	 * Synchronized because the flags pass through instance fields. Without it, a concurrent call
	 * on the same converter could overwrite them before createGroupEvent reads them.
	 */
	public synchronized RPTEvent convertEvent(RPTEvent event) 
			throws RPTEventConversionException {
		RPTXmlEvent xmlEvent = (RPTXmlEvent)event;
		
		// A missing attribute defaults to true, so an element with neither attribute reads as both
		// first and last.
		isFirst = xmlEvent.getXMLData().getAttributeBooleanValue(IS_FIRST_TAG, true);
		isLast = xmlEvent.getXMLData().getAttributeBooleanValue(IS_LAST_TAG, true);
	
		return super.convertEvent(event);
	}
	
	protected RPTEvent createGroupEvent(Object source, RPTEvent[] updates, boolean volatileEvent) {
		return new RPTStateEvent(source, updates, RPTCompleteStateQuery.getDefaultInstance(),
					isFirst, isLast, volatileEvent);
	}
	
	private boolean isLast;
	private boolean isFirst;
}
