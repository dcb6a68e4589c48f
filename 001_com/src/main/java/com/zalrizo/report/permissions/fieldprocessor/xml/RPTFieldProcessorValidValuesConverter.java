/*
 * Converts RPTFieldProcessorValidValues to and from a comma-separated string and XML, as an
 * AbstractComplexTypeConverter. Strings are split on commas. The XML form holds the selected
 * values as validValue elements. getIdentifier and getTypeClass link this converter to that value
 * type.
 */
package com.zalrizo.report.permissions.fieldprocessor.xml;

import com.zalrizo.report.permissions.fieldprocessor.RPTFieldProcessorValidValues;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.security.permissions.xml.parameter.AbstractComplexTypeConverter;
import com.zalrizo.util.dataloader.Tokenizer;
import com.zalrizo.util.xml.XMLData;

public class RPTFieldProcessorValidValuesConverter extends AbstractComplexTypeConverter {
	private static final String VALID_VALUES_IDENTIFIER = "fieldProcessorValidValues";
	private static final String VALID_VALUE_ELEMENT = "validValue";

	public Object convertFromString(String str) {
		// Each comma-separated token becomes one valid value.
		return new RPTFieldProcessorValidValues(Tokenizer.split(str, ","));
	}

	public String convertToString(Object value) {
		// A null value also fails instanceof, so null throws here rather than printing "null".
		if (!(value instanceof RPTFieldProcessorValidValues)) {
			throw new IllegalArgumentException(
					"Value should be an instance of RPTFieldProcessorValidValues");
		}

		// The string form is whatever the value's own toString produces.
		return value.toString();
	}

	public XMLData convertToXml(Object value) {
		if (!(value instanceof RPTFieldProcessorValidValues)) {
			throw new IllegalArgumentException(
					"Value should be an instance of RPTFieldProcessorValidValues");
		}

		RPTFieldProcessorValidValues values = (RPTFieldProcessorValidValues) value;

		// Only the selected values are written, one validValue element each.
		return RPTXmlUtilityFunctions.arrayToXml(values.getSelectedValues(),
				VALID_VALUE_ELEMENT, true);
	}

	public Object convertFromXml(XMLData xmlData) {
		// Missing XML yields an object with no values instead of an error.
		String[] values = (xmlData == null) ? new String[0]
				: RPTXmlUtilityFunctions.xmlToArray(xmlData,
						VALID_VALUE_ELEMENT);

		return new RPTFieldProcessorValidValues(values);
	}

	public String getIdentifier() {
		return VALID_VALUES_IDENTIFIER;
	}

	public Class getTypeClass() {
		return RPTFieldProcessorValidValues.class;
	}
}
