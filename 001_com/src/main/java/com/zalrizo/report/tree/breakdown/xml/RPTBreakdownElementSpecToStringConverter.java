/*
 * Turns a breakdown spec into an XML string and back. Writing builds a ReportElement root holding
 * the registered element type, the kinds array, the field name and, when present, the metadata id
 * as its toString text. Reading parses the string, finds that element and rebuilds a spec from the
 * same attributes. The type attribute is written but not read back.
 */
package com.zalrizo.report.tree.breakdown.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.tree.breakdown.RPTBreakdownElementSpec;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

/**
 * Class for conversion RPTBreakdownElementSpecs to XML and back
 * Has very primitive structure. 
 */
public class RPTBreakdownElementSpecToStringConverter 
	implements IRPTElementSpecToStringConverter {

	public static final String ELEMENT_SPEC_TAG = "ReportElement";
	
	public static final String TYPE_TAG = "type";
	public static final String BREAKDOWN_KINDS_TAG = "breakdownKinds";
	public static final String BREAKDOWN_BY_FIELD_NAME_TAG = "breakdownByField";
	public static final String BREAKDOWN_META_DATA_ID = "breakdownMetaData";
	
	public String convertRPTElementSpecToString(IRPTElementSpec spec)
			throws RPTCannotConvertSpecException {
		// Any other spec class is rejected with a conversion exception naming the expected and
		// actual classes, and a null spec throws NullPointerException from spec.getClass().
		if (!(spec instanceof RPTBreakdownElementSpec))
			throw new RPTCannotConvertSpecException(
					new RPTBadClassException(RPTBreakdownElementSpec.class.getName(),spec.getClass().getName()));
		RPTBreakdownElementSpec bres = (RPTBreakdownElementSpec) spec;
		XMLData res = new XMLData();
		res.setDocumentRoot(res.createNewElement(ELEMENT_SPEC_TAG));
		res.setAttributeValue(TYPE_TAG,RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass()));
		res.setAttributeValue(BREAKDOWN_KINDS_TAG,bres.getBreakdownKinds());
		res.setAttributeValue(BREAKDOWN_BY_FIELD_NAME_TAG,bres.getBreakdownByFieldName());
		Object metaDataId = bres.getMetaDataId();
		// Omitted when null, which reading turns back into a null metadata id. Since only toString
		// is written, a non-string id comes back as a String.
		if (metaDataId != null)
			res.setAttributeValue(BREAKDOWN_META_DATA_ID,metaDataId.toString());
		return res.stringValue(true, false);
	}

	public IRPTElementSpec convertStringToRPTElementSpec(String str)
			throws RPTCannotConvertSpecException {
		// Null or empty input fails before any parsing.
		if (str == null || str.length() <= 0)
			throw RPTCannotConvertSpecException.createStringIsNull();
		XMLData res = null;
		try {
			res = XMLData.valueOfWithException(str);		
		} catch (XMLBadDataException e) {
			throw RPTCannotConvertSpecException.createStringCannotBeConverted(str, e);
		}
		res = res.getDocumentPart(ELEMENT_SPEC_TAG);
		if (res == null)
			throw new RPTXmlCannotConvertSpecException(ELEMENT_SPEC_TAG);

		// A missing kinds attribute yields the shared empty string array, so the rebuilt element
		// fires nothing for record events.
		String[] breakdownKinds = res.getAttributeArrayValue(BREAKDOWN_KINDS_TAG,EmptyArrays.STRING_ARRAY);
		String breakdownByFieldName = res.getAttributeStringValue(BREAKDOWN_BY_FIELD_NAME_TAG);
		String metaDataId = res.getAttributeStringValue(BREAKDOWN_META_DATA_ID,null);
		return new RPTBreakdownElementSpec(breakdownKinds, breakdownByFieldName, metaDataId);
	}

	public IRPTElementSpec createDefaultSpec() {
		// Always throws, so callers must build breakdown specs explicitly.
		throw new UnsupportedOperationException();
	}

	public Class getElementSpecClass() {
		return RPTBreakdownElementSpec.class;
	}

}
