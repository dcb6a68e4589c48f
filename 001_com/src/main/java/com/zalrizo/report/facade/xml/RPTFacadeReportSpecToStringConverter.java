package com.zalrizo.report.facade.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.facade.RPTFacadeReportSpec;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlAbstractReportSpecToStringConverter;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

/**
 * Conversion of a facade report spec to a string and back.
 * Uses xml as storage format.
 */
public class RPTFacadeReportSpecToStringConverter extends RPTXmlAbstractReportSpecToStringConverter
{
	/**
	 * Tag for the report specification
	 */
	private static final String reportSpecificationTagName = "ReportSpecification";

	public RPTFacadeReportSpecToStringConverter()
	{
		super();
	}

	/**
	 * Get the class of the spec class for which this converter can handle.
	 */
	public Class getElementSpecClass()
	{
		return RPTFacadeReportSpec.class;
	}

	/**
	 * Create a default specification for this converter to use.
	 */
	public IRPTElementSpec createDefaultSpec()
	{
		return null;
	}

	/**
	 * Convert the specification into a string.
	 * 
	 * <tag1>
	 * <tag2 att-tag1="value1">
	 *   text
	 * <tag2/>
	 * <tag1>
	 * 
	 * @param spec
	 * @return A String based on the spec.
	 * @exception RPTCannotConvertSpecException Thrown if a conversion cannot be made.
	 */
	public String convertRPTElementSpecToString(
			IRPTElementSpec spec)
			throws RPTCannotConvertSpecException
	{
		// A spec of any other class is wrapped in a bad-class error naming the expected and actual
		// class; a null spec fails here on getClass().
		if (spec instanceof RPTFacadeReportSpec == false)
		{
			throw new RPTCannotConvertSpecException(new RPTBadClassException(RPTFacadeReportSpec.class.getName(),
					spec.getClass().getName()));
		}
		RPTFacadeReportSpec feedReportSpec = (RPTFacadeReportSpec) spec;
		// The wrapper element is built as text first so the report reference list sits inside a
		// single ReportSpecification root.
		StringBuffer result = new StringBuffer(" <");
		result.append(reportSpecificationTagName);
		result.append("> ");
		XMLData toXML = null;
		try
		{
			toXML = RPTXmlUtilityFunctions.saveReportReferenceList(feedReportSpec.getReportReferences());
		}
		catch (RPTException e1)
		{
			throw new RPTCannotConvertSpecException(e1);
		}
		// A null reference list result leaves an empty ReportSpecification element rather than
		// failing.
		if (toXML != null)
		{
			result.append(toXML.stringValue(false, false));
		}
		result.append(" </");
		result.append(reportSpecificationTagName);
		result.append("> ");
		try
		{
			// The text is parsed back into XML so the spec properties can be written onto the same
			// root before the final string is produced.
			XMLData readFromXML = XMLData.valueOfWithException(result.toString());
			// Conversion is refused when the facade spec class has no element type in the
			// registry.
			if (RPTElementTypeRegistry.getInstance().getElementType(this.getElementSpecClass()) == null)
			{
				throw new RPTCannotConvertSpecException(this.getElementSpecClass().getName());
			}
			readFromXML = this.savePropertiesToXML(feedReportSpec, readFromXML);
			return readFromXML.stringValue(true, false);
		}
		catch (XMLBadDataException e)
		{
			// A parse failure reports the assembled text so the malformed XML can be seen.
			throw new RPTXmlCannotConvertSpecException(result.toString(), e);
		}
	}

	/**
	 * Convert the string back into specification.
	 * 
	 * @param value
	 * @exception RPTCannotConvertSpecException
	 */
	public IRPTElementSpec convertStringToRPTElementSpec(
			String value)
			throws RPTCannotConvertSpecException
	{
		try
		{
			// Null or empty input falls through to the string-is-null error at the end.
			if (value != null && value.length() > 0)
			{
				XMLData readFromXML = null;
				try
				{
					readFromXML = XMLData.valueOfWithException(value);
				}
				catch (XMLBadDataException e)
				{
					throw RPTCannotConvertSpecException.createStringCannotBeConverted(value, e);
				}
				final String tagName = reportSpecificationTagName;
				// Only the ReportSpecification part is read; anything outside it is ignored.
				readFromXML = readFromXML.getDocumentPart(tagName);
				if (readFromXML == null)
				{
					throw new RPTXmlCannotConvertSpecException(tagName);
				}

				// The name attribute is mandatory, and a missing one is reported with both the
				// attribute and tag names.
				final String nameString = readFromXML.getAttributeStringValue("name", null);
				if (nameString == null)
				{
					throw new RPTXmlCannotConvertSpecException("name", tagName);
				}
				final IRPTReportReference[] reportList = RPTXmlUtilityFunctions.loadReportReferenceList(readFromXML, false);
				RPTFacadeReportSpec realSpec = new RPTFacadeReportSpec(nameString, reportList);
				return this.loadPropertiesFromXML(realSpec, readFromXML);
			}
		}
		catch (RPTException e)
		{
			throw new RPTCannotConvertSpecException(e);
		}
		// Reached only for null or empty input.
		throw RPTCannotConvertSpecException.createStringIsNull();
	}
}
