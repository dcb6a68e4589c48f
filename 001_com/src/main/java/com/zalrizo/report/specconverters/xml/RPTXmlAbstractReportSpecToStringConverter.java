/*
 * Base for XML converters of report specs, holding helpers for the attributes that all report
 * specs share. savePropertiesToXML writes type, name and the clear-state flag onto the given
 * element and returns it. loadPropertiesFromXML reads only the clear-state flag back, so
 * subclasses handle the name and their own data.
 */
package com.zalrizo.report.specconverters.xml;

import com.zalrizo.report.RPTAbstractReportSpec;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.util.xml.XMLData;

public abstract class RPTXmlAbstractReportSpecToStringConverter implements IRPTElementSpecToStringConverter {
	public static final String TYPE_ATTR_TAG = "type";

    protected static final String REPORT_NAME_TAG = "name";

	protected static final String CLEAR_STATE_ON_DISCONNECT_TAG = "clearStateOnDisconnect";
	
    protected XMLData savePropertiesToXML(RPTAbstractReportSpec elementSpec, XMLData element) throws RPTCannotConvertSpecException{
		// The type name is the one registered for the subclass's spec class; an unregistered class
		// throws with the class name.
		String type = RPTElementTypeRegistry.getInstance().getElementType(this.getElementSpecClass());
		if (type == null) {
			throw new RPTCannotConvertSpecException(this.getElementSpecClass().getName());
		}
		element.setAttributeValue(TYPE_ATTR_TAG, type);
    	element.setAttributeValue(REPORT_NAME_TAG, elementSpec.getReportName());
		if (!elementSpec.isClearStateOnDisconnect()) {
	    	element.setAttributeValue(CLEAR_STATE_ON_DISCONNECT_TAG, false);
		}
        return element;
	}	
	
	protected RPTAbstractReportSpec loadPropertiesFromXML(RPTAbstractReportSpec spec, XMLData element) {
		// For example, no attribute gives true and clearStateOnDisconnect="false" gives false.
		spec.setClearStateOnDisconnect(element.getAttributeBooleanValue(CLEAR_STATE_ON_DISCONNECT_TAG, true));
		return spec;
	}
}
