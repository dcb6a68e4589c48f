/*
 * Converts a trigger group spec to an XML string and back, nesting each member trigger's own
 * serialization inside the group element. Writing builds ReportElement text with one Trigger child
 * per member, passing each member to the shared converter registry. It then reparses that text and
 * sets the group's registered type attribute on it. Reading parses the string, finds the
 * ReportElement part and runs each Trigger child back through the registry. Every result must be a
 * trigger spec, and the group is rebuilt from them in the same order.
 */
package com.zalrizo.report.trigger.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.trigger.IRPTTriggerElementSpec;
import com.zalrizo.report.trigger.RPTTriggerGroupElementSpec;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * XMLDataElementSpecToStringConverter for RPTTriggerGroupElementSpec.
 */
public class RPTTriggerGroupElementSpecToStringConverter implements IRPTElementSpecToStringConverter {
	//bean xml tags
	private static final String REPORT_ELEMENT_TAG = "ReportElement";
	/**
	 * Each member's serialization is wrapped in one of these elements inside the ReportElement
	 * root.
	 */
	private static final String TRIGGER_TAG = "Trigger";
	/**
	 * Attribute on the root that holds the group's registered element type, set after the text is
	 * reparsed.
	 */
	private static final String TYPE_ATTRIBUTE = "type";

	/**{@inheritDoc}*/
	@Override
	public Class getElementSpecClass() {
		return RPTTriggerGroupElementSpec.class;
	}

	/**{@inheritDoc}*/
	@Override
	public IRPTElementSpec createDefaultSpec() {
		return new RPTTriggerGroupElementSpec();
	}

	/**{@inheritDoc}*/
	@Override
	public String convertRPTElementSpecToString(IRPTElementSpec elementSpec) throws RPTCannotConvertSpecException
	{
		// Only group specs are accepted; any other class is reported with the expected and actual
		// class names.
		if (!(elementSpec instanceof RPTTriggerGroupElementSpec))
			throw new RPTCannotConvertSpecException(new RPTBadClassException(RPTTriggerGroupElementSpec.class.getName(), elementSpec.getClass().getName()));

		//create xml data and fill it
		RPTTriggerGroupElementSpec triggerGroupElementSpec = (RPTTriggerGroupElementSpec)elementSpec;

		// The text is assembled by hand and reparsed below, so each nested member string must
		// itself be well-formed XML or parsing fails.
		StringBuilder sb = new StringBuilder(" <").append(REPORT_ELEMENT_TAG).append("> ");
		int triggerElemSpecCount = triggerGroupElementSpec.getTriggerElementSpecCount();
		// Members are written in index order, which is the order reading rebuilds them in; an
		// empty group yields a ReportElement with no Trigger children.
		for(int i = 0; i < triggerElemSpecCount; i++) {
			sb.append(" <").append(TRIGGER_TAG).append("> ").append(RPTElementSpecToStringConverterRegistry.getInstance().convertRPTElementSpecToString(triggerGroupElementSpec.getTriggerElementSpecAt(i))).append(" </").append(TRIGGER_TAG).append("> ");
		}
		sb.append(" </").append(REPORT_ELEMENT_TAG).append("> ");

		try {
			// Reparsing both checks the assembled text and yields an object whose root can take
			// the type attribute.
			XMLData res = XMLData.valueOfWithException(sb.toString());
			String type = RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass());
			// If the group class has no registered type, the conversion is aborted instead of
			// writing an element without a type.
			if(type == null) {
				throw new RPTCannotConvertSpecException(getElementSpecClass().getName());
			}
			res.setAttributeValue(TYPE_ATTRIBUTE, type);

			return res.stringValue(true, false);
		}
		catch (XMLBadDataException e) {
			// The exception carries the assembled text so the failing fragment can be inspected.
			throw new RPTXmlCannotConvertSpecException(sb.toString(), e);
		}

	}

	/**{@inheritDoc}*/
	@Override
	public IRPTElementSpec convertStringToRPTElementSpec(String str) throws RPTCannotConvertSpecException
	{
		// Null and empty input are rejected before any parsing.
		if (str == null || str.length() <= 0)
			throw RPTCannotConvertSpecException.createStringIsNull();

		XMLData xmlData;
		try {
			xmlData = XMLData.valueOfWithException(str);
		}
		catch (XMLBadDataException e)
		{
			throw RPTCannotConvertSpecException.createStringCannotBeConverted(str, e);
		}

		// A null result means the string has no ReportElement part.
		xmlData = xmlData.getDocumentPart(REPORT_ELEMENT_TAG);
		if (xmlData == null)
			throw new RPTXmlCannotConvertSpecException(REPORT_ELEMENT_TAG);

		XMLData[] triggerGroupsXML = xmlData.getChildrenByTagName(TRIGGER_TAG);

		// The array is sized to the Trigger children, so child i in the XML becomes member i of
		// the group.
		IRPTTriggerElementSpec[] triggerElemSpecs = new IRPTTriggerElementSpec[triggerGroupsXML.length];
		for (int i = 0; i < triggerGroupsXML.length; i++) {
			XMLData triggerElementSpecXML = triggerGroupsXML[i];
			IRPTElementSpec elementSpec = RPTElementSpecToStringConverterRegistry.getInstance().
			                              convertStringToRPTElementSpec(triggerElementSpecXML.stringValue());
			// A nested spec of a non-trigger type is reported with its registered type, and the
			// group's type is given as the expected value.
			if (!(elementSpec instanceof IRPTTriggerElementSpec))
				throw new RPTXmlCannotConvertSpecException(new XMLException(TYPE_ATTRIBUTE, REPORT_ELEMENT_TAG,
						RPTElementTypeRegistry.getInstance().getElementType(elementSpec),
						new String[]{RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass())}));

			triggerElemSpecs[i] = (IRPTTriggerElementSpec)elementSpec;
		}

		return new RPTTriggerGroupElementSpec(triggerElemSpecs);
	}
}
