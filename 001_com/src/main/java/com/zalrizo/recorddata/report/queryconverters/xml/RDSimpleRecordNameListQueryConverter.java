/*
 * Converts a record-name-list query to and from an XML string. Writing builds the common query
 * base element and stores the query's record name list in a nameList attribute. Reading parses the
 * string back into an element and rebuilds the query from that attribute. Both directions share
 * the attribute name constant, so a string written here can be read back by this converter.
 */
package com.zalrizo.recorddata.report.queryconverters.xml;

import com.zalrizo.recorddata.report.IRDQuery;
import com.zalrizo.recorddata.report.RDSimpleRecordNameListQuery;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.queryconverters.xml.RPTXmlStateQueryConverterUtils;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * A converter to restore a RDSimpleRecordNameListQuery from its string representation.
 */
public class RDSimpleRecordNameListQueryConverter extends RPTAbstractQueryConverter
{
	public Class getQueryClass()
	{
		return RDSimpleRecordNameListQuery.class;
	}

	public String getQueryTypeString()
	{
		return RDSimpleRecordNameListQuery.getMetaData().getQueryTypeString();
	}

	public String convertQueryToString(IRPTStateQuery curQuery)
	{
		// The cast limits the input to queries that implement IRDQuery; any other query fails here
		// with a ClassCastException.
		IRDQuery recordDataQuery = (IRDQuery) curQuery;
		
		XMLData xmlNode = RPTXmlStateQueryConverterUtils.createXmlQueryBase(curQuery);
		xmlNode.setAttributeValue(NAME_LIST_ATTRIBUTE, recordDataQuery.getRecordNameList());
		
		return xmlNode.stringValue(false);
	}

	public IRPTStateQuery convertStringToQuery(String curQueryString) throws RPTQueryConversionException
	{
		XMLData xmlNode = RPTXmlStateQueryConverterUtils.convertStringQueryToXml(curQueryString);
		
		String[] fieldList = xmlNode.getAttributeArrayValue(NAME_LIST_ATTRIBUTE, (String[]) null);
		
		// A missing or empty nameList attribute fails with an error naming the attribute and the
		// element, so a query with no names is never built.
		if( fieldList == null || fieldList.length == 0 )
		{
			throw new RPTQueryConversionException(new XMLException(NAME_LIST_ATTRIBUTE, xmlNode.getName()));
		}
		
		RDSimpleRecordNameListQuery resultQuery = new RDSimpleRecordNameListQuery(fieldList);
		
		return resultQuery;
	}

	private static final String NAME_LIST_ATTRIBUTE = "nameList";
}
