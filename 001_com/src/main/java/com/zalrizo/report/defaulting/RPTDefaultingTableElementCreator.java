/*
 * Factory that pairs the defaulting spec class with its element class and builds elements from
 * specs. A structure exception from the element constructor is rewrapped as a report creation
 * exception.
 */
package com.zalrizo.report.defaulting;

import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTReportCreationException;

public class RPTDefaultingTableElementCreator
	extends RPTAbstractElementCreator<RPTDefaultingTableElement, RPTDefaultingTableElementSpec> {
	public Class<RPTDefaultingTableElementSpec> getElementSpecClass() {
		return RPTDefaultingTableElementSpec.class;
	}

	protected Class<RPTDefaultingTableElement> getElementClass() {
		return RPTDefaultingTableElement.class;
	}

	public RPTDefaultingTableElement createReportElement(RPTDefaultingTableElementSpec spec)
	throws RPTReportCreationException {
		try {
			return new RPTDefaultingTableElement(spec);
		}
		catch(RPTElementStructureException ex) { throw new RPTReportCreationException(ex);  }
	}
}
