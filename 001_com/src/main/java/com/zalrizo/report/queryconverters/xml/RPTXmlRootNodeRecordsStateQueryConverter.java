/*
 * Converts root node records state queries to and from XML. Writing builds the shared Query
 * element and adds a filter attribute and a PathList child, each only when the query has one.
 * Reading extracts the path array and chooses a constructor by whether the filter attribute is
 * present.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.tree.query.RPTRootNodeRecordsStateQuery;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlRootNodeRecordsStateQueryConverter extends RPTAbstractQueryConverter {
	private static final String FILTER_EXPRESSION_ATTRIBUTE = "filterExpression";

	@Override
	public Class getQueryClass() {
		return RPTRootNodeRecordsStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTRootNodeRecordsStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	public String convertQueryToString(IRPTStateQuery query) throws RPTQueryConversionException {

		// Any other query type is rejected with IllegalArgumentException, not a conversion
		// exception.
		if (!(query instanceof RPTRootNodeRecordsStateQuery))
			throw new IllegalArgumentException("Query is not an instance of "+RPTRootNodeRecordsStateQuery.class);
		
		RPTRootNodeRecordsStateQuery ourQuery = (RPTRootNodeRecordsStateQuery)query;

		XMLData data = RPTXmlStateQueryConverterUtils.createXmlQueryBase(query);
		
		if (ourQuery.getFilterExpression() != null)
			data.setAttributeValue(FILTER_EXPRESSION_ATTRIBUTE, ourQuery.getFilterExpression());

		if (ourQuery.getGroupValuePaths() != null)
			RPTXmlStateQueryConverterUtils.putPathArray(data, ourQuery.getGroupValuePaths());
		
		return data.stringValue(false);
	}

	@Override
	public IRPTStateQuery convertStringToQuery(String queryString) throws RPTQueryConversionException {
		XMLData data = RPTXmlStateQueryConverterUtils.convertStringQueryToXml(queryString);
		
		// The array is null when there is no PathList element, and holds one empty path when the
		// list has no Path children.
		Object[][] pathArray = RPTXmlStateQueryConverterUtils.extractPathArray(data);
		
		String filterExpressionString = data.getAttributeStringValue(FILTER_EXPRESSION_ATTRIBUTE, null);
		
		// A query written without a filter has no attribute, so it is rebuilt through the
		// constructor that takes no filter rather than with an empty one.
		if (filterExpressionString != null)
			return new RPTRootNodeRecordsStateQuery(pathArray, filterExpressionString);
		else
			return new RPTRootNodeRecordsStateQuery(pathArray);
	}

}
