/*
 * Converts chart element specs to and from an XML string. Writing builds a ReportElement root with
 * a type attribute from the element type registry, an optional chart metadata name, a
 * CoordinateCalculatorList of CoordinateCalculator children and one LabelCalculator. Each
 * calculator carries its parameters as Parameter children with id and value attributes. Reading
 * walks the same tags back, drops incomplete entries and rebuilds an RPTChartElementSpec.
 * storeCalculatorParameters and restoreCalculatorParameters serve both directions for coordinate
 * and label calculators alike.
 */
package com.zalrizo.report.chart.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.chart.IRPTCalculatorParameters;
import com.zalrizo.report.chart.IRPTChartMetaData;
import com.zalrizo.report.chart.IRPTCoordinateCalculatorParameters;
import com.zalrizo.report.chart.RPTCalculatorParameters;
import com.zalrizo.report.chart.RPTChartElementSpec;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.List;
import java.util.Vector;

public class RPTChartElementSpecToStringConverter implements IRPTElementSpecToStringConverter
{
	private static final String REPORT_ELEMENT_TAG = "ReportElement";
	private static final String COORDINATE_CALCULATOR_LIST_TAG = "CoordinateCalculatorList";
	private static final String COORDINATE_CALCULATOR_TAG = "CoordinateCalculator";
	private static final String LABEL_CALCULATOR_TAG = "LabelCalculator";
	private static final String PARAMETER_TAG = "Parameter";

	private static final String TYPE_ATTRIBUTE = "type";
	private static final String ID_ATTRIBUTE = "id";
	private static final String VALUE_ATTRIBUTE = "value";
	private static final String CHART_META_DATA_NAME_ATTRIBUTE = "chartMetaDataName";

	/**
	 * Returns the IRPTElementSpec class handled by this converter.
	 */
	public Class getElementSpecClass()
	{
		return RPTChartElementSpec.class;
	}

	/**
	 * @return elementSpec serialized as an XML string
	 */
	public String convertRPTElementSpecToString(IRPTElementSpec elementSpec) throws RPTCannotConvertSpecException
	{
		// Only RPTChartElementSpec can be written; any other spec type is rejected with the
		// expected and actual class names.
		if (!(elementSpec instanceof RPTChartElementSpec))
			throw new RPTCannotConvertSpecException(new RPTBadClassException(RPTChartElementSpec.class.getName(), elementSpec.getClass().getName()));

		RPTChartElementSpec chartElementSpec = (RPTChartElementSpec)elementSpec;

		XMLData reportElement = new XMLData();
		reportElement.setDocumentRoot(reportElement.createNewElement(REPORT_ELEMENT_TAG));
		// The type value is the registry's mapping for RPTChartElementSpec; reading refuses a
		// ReportElement without it.
		reportElement.setAttributeValue(TYPE_ATTRIBUTE,
										RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass()));

		// The chart metadata identifier is written only when it is non-null.
		Object chartMetaDataIdentifier = chartElementSpec.getChartMetaDataIdentifier();
		if (chartMetaDataIdentifier != null)
			reportElement.setAttributeValue(CHART_META_DATA_NAME_ATTRIBUTE,
											chartMetaDataIdentifier.toString());


		XMLData coordCalcList = new XMLData();
		coordCalcList.setDocumentRoot(coordCalcList.createNewElement(COORDINATE_CALCULATOR_LIST_TAG));
		// One CoordinateCalculator element is written per coordinate, in index order, with the
		// calculator identifier's toString as its id.
		for (int i = 0; i < chartElementSpec.getCoordinateCount(); i++)
		{
			XMLData coordCalc = new XMLData();
			coordCalc.setDocumentRoot(coordCalc.createNewElement(COORDINATE_CALCULATOR_TAG));
			coordCalc.setAttributeValue(ID_ATTRIBUTE,
										chartElementSpec.getCoordinateCalculatorIdentifierAt(i).toString());
			storeCalculatorParameters(coordCalc, chartElementSpec.getCoordinateCalculatorParametersAt(i));

			coordCalcList.addData(coordCalc);
		}
		// The list element is added even with zero coordinates, as an empty
		// CoordinateCalculatorList.
		reportElement.addData(coordCalcList);


		// A LabelCalculator element is always written; without a label identifier it has no id
		// attribute, and without label parameters it has no Parameter children.
		XMLData labelCalc = new XMLData();
		labelCalc.setDocumentRoot(labelCalc.createNewElement(LABEL_CALCULATOR_TAG));
		Object labelCalculatorIdentifier = chartElementSpec.getLabelCalculatorIdentifier();
		if (labelCalculatorIdentifier != null)
			labelCalc.setAttributeValue(ID_ATTRIBUTE,
										labelCalculatorIdentifier.toString());
		IRPTCalculatorParameters labelCalculatorParameters = chartElementSpec.getLabelCalculatorParameters();
		if (labelCalculatorParameters != null)
			storeCalculatorParameters(labelCalc, labelCalculatorParameters);

		reportElement.addData(labelCalc);

		return reportElement.stringValue(true, false);
	}

	/**
	 * Parses an XML string and returns the IRPTElementSpec it describes.
	 * @return instance of IRPTElementSpec
	 * @throws RPTCannotConvertSpecException
	 */
	public IRPTElementSpec convertStringToRPTElementSpec(String elementSpecString) throws RPTCannotConvertSpecException
	{
		// Null and empty strings are both rejected before any parsing.
		if (elementSpecString == null || elementSpecString.length() <= 0)
			throw RPTCannotConvertSpecException.createStringIsNull();

		XMLData reportElement = null;
		try
		{
			reportElement = XMLData.valueOfWithException(elementSpecString);
		}
		catch (XMLBadDataException e)
		{
			// Parse errors become conversion failures that carry the input string.
			throw RPTCannotConvertSpecException.createStringCannotBeConverted(elementSpecString, e);
		}

		// Without a ReportElement part, or without its type attribute, conversion fails naming the
		// missing tag or attribute.
		reportElement = reportElement.getDocumentPart(REPORT_ELEMENT_TAG);
		if (reportElement == null)
			throw new RPTXmlCannotConvertSpecException(REPORT_ELEMENT_TAG);

		String elementType = reportElement.getAttributeStringValue(TYPE_ATTRIBUTE, null);
		if (elementType == null)
			throw new RPTXmlCannotConvertSpecException(TYPE_ATTRIBUTE, REPORT_ELEMENT_TAG);

		String chartMetaDataName = reportElement.getAttributeStringValue(CHART_META_DATA_NAME_ATTRIBUTE, null);
		// With no chartMetaDataName attribute the name falls back to the string form of the fields
		// metadata of the chart metadata registered for IRPTChartMetaData; a spec from
		// createDefaultSpec, written and read back, ends up with that name instead of null.
		if (chartMetaDataName == null)
			chartMetaDataName = ((IRPTChartMetaData)MetaDataRegistry.getInstance().getMetaData(IRPTChartMetaData.class)).getFieldsMetaData().toString();

		IRPTElementSpec retVal = null;
		List values = new Vector();
		List params = new Vector();

		// A missing CoordinateCalculatorList yields a spec with no coordinates.
		XMLData coordCalcList = reportElement.getDocumentPart(COORDINATE_CALCULATOR_LIST_TAG);
		if (coordCalcList != null)
		{
			ISizedIterator itr = coordCalcList.getDocumentPartsByTagName(COORDINATE_CALCULATOR_TAG);

			while (itr.hasNext())
			{
				XMLData coordCalc = (XMLData)itr.next();
				String id = coordCalc.getAttributeStringValue(ID_ATTRIBUTE, null);

				IRPTCalculatorParameters calcParams = restoreCalculatorParameters(coordCalc);
				// Entries without an id are skipped, while calcParams is never null since
				// restoreCalculatorParameters always builds a new object; adding to values and
				// params together keeps index i of both arrays on the same coordinate.
				if (id != null && calcParams != null)
				{
					values.add(id);
					params.add(calcParams);
				}
			}
		}

		RPTCalculatorParameters calculatorParameters = null;
		String labelCalculatorId = null;
		XMLData labelCalc = reportElement.getDocumentPart(LABEL_CALCULATOR_TAG);
		// Without a LabelCalculator element, both the label id and its parameters stay null.
		if (labelCalc != null)
		{
			labelCalculatorId = labelCalc.getAttributeStringValue(ID_ATTRIBUTE, null);
			calculatorParameters = restoreCalculatorParameters(labelCalc);

		}

		// Identifiers read back are Strings, whatever type they had when written.
		retVal = new RPTChartElementSpec(values.toArray(),
										 (IRPTCoordinateCalculatorParameters[])params.toArray(new IRPTCoordinateCalculatorParameters[params.size()]),
 										 labelCalculatorId,
										 calculatorParameters,
										 chartMetaDataName);
		return retVal;
	}


	/**
	 * @return an empty chart element spec
	 */
	public IRPTElementSpec createDefaultSpec()
	{
		// Empty coordinate arrays and null label and metadata name; writing this spec produces no
		// chartMetaDataName and no label id.
		return new RPTChartElementSpec(EmptyArrays.OBJECT_ARRAY, new IRPTCoordinateCalculatorParameters[0], null, null, null);
	}

	/**
	 * Appends one Parameter child per parameter, in parameter order; every identifier and value
	 * must be non-null because both are turned into strings, so values always restore as Strings.
	 */
	protected void storeCalculatorParameters(XMLData coordCalc, IRPTCalculatorParameters parms)
	{
		for (int i = 0; i < parms.getParameterCount(); i++)
		{
			XMLData parm = new XMLData();
			parm.setDocumentRoot(parm.createNewElement(PARAMETER_TAG));
			Object key = parms.getParameterIdentifierAt(i);
			parm.setAttributeValue(ID_ATTRIBUTE, key.toString());
			parm.setAttributeValue(VALUE_ATTRIBUTE, parms.getParameterValue(key).toString());

			coordCalc.addData(parm);
		}
	}

	/**
	 * Collects Parameter children into parallel key and value arrays, skipping any that lack an id
	 * or a value, so an element with no parameters yields an empty RPTCalculatorParameters, not
	 * null.
	 */
	protected RPTCalculatorParameters restoreCalculatorParameters(XMLData coordCalc)
	{
		ISizedIterator itr = coordCalc.getDocumentPartsByTagName(PARAMETER_TAG);

		List keys = new Vector(2);
		List values = new Vector(2);
		while (itr.hasNext())
		{
			XMLData parm = (XMLData)itr.next();
			String key = parm.getAttributeStringValue(ID_ATTRIBUTE, null);
			String value = parm.getAttributeStringValue(VALUE_ATTRIBUTE, null);

			if (key != null && value != null)
			{
				keys.add(key);
				values.add(value);
			}
		}

		return new RPTCalculatorParameters(keys.toArray(), values.toArray());
	}
}
