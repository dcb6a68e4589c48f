/*
 * Reads a defaulting element spec from XML. The base converter builds the table spec through
 * createTableElementSpec, then this class converts the Rules part into a rules container and the
 * idType attribute into a type code. Converting a spec back to XML always throws
 * UnsupportedOperationException.
 */
package com.zalrizo.report.defaulting;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.table.xml.RPTTableElementSpecToStringConverter;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

public class RPTDefaultingTableElementSpecConverter extends RPTTableElementSpecToStringConverter
{
	public Class<? extends RPTDefaultingTableElementSpec> getElementSpecClass() {
		return RPTDefaultingTableElementSpec.class;
	}

	public IRPTElementSpec convertXMLDataToRPTElementSpec(XMLData elementSpecData) throws RPTCannotConvertSpecException
	{
		try {
			// The cast relies on createTableElementSpec below returning this spec type.
			RPTDefaultingTableElementSpec result = (RPTDefaultingTableElementSpec) super.
				convertXMLDataToRPTElementSpec(elementSpecData);

			XMLData defaulterRulesData = elementSpecData.getDocumentPart("Rules", false);
			// A DefaulterException raised while converting the rules becomes a cannot-convert
			// exception.
			result.setDefaulterRules(XMLDefaulterRulesContainerConverter.getSharedInstance()
					.convertFromXMLData(null, defaulterRulesData));

			// A missing idType attribute falls back to alphaNumeric before conversion to a type
			// code.
			result.setIDType(Value.convertType(elementSpecData.getAttributeStringValue("idType", "alphaNumeric")));
			return result;
		} catch(DefaulterException ex) { throw new RPTXmlCannotConvertSpecException(ex); }
	}

	public XMLData convertRPTElementSpecToXMLData(IRPTElementSpec elementSpec) throws RPTCannotConvertSpecException {
		throw new UnsupportedOperationException();
	}

	protected RPTDefaultingTableElementSpec createTableElementSpec(Object[] fieldIdentifiers, Object tableMetaData,
			IParametersContainer depWaitParams, int recordsCount)
	{
		// The records count is accepted but not passed on to the spec.
		return new RPTDefaultingTableElementSpec(fieldIdentifiers, tableMetaData, depWaitParams);
	}
}
