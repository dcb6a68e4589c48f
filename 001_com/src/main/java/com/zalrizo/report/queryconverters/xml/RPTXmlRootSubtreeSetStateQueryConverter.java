/*
 * Converts root subtree set state queries to and from XML. It follows the same pattern as the root
 * node converter: the shared Query element, an optional filter attribute and an optional PathList
 * child, plus an optional lastLevelId attribute. Reading chooses the constructor by whether a
 * filter attribute is present and passes lastLevelId in either case.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.tree.query.RPTRootSubtreeSetStateQuery;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlRootSubtreeSetStateQueryConverter extends RPTAbstractQueryConverter {

	private static final String LAST_LEVEL_ID_ATTRIBUTE = "lastLevelId";
	private static final String FILTER_EXPRESSION_ATTRIBUTE = "filterExpression";

	@Override
	public Class getQueryClass() {
		return RPTRootSubtreeSetStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		// Unlike the other converters, this type string is a fixed literal instead of coming from
		// query metadata; createXmlQueryBase writes it as the queryType attribute whenever this
		// converter is registered for the query class.
		return "Root subtree set state query";
	}

	@Override
	public String convertQueryToString(IRPTStateQuery query) throws RPTQueryConversionException {
		if (!(query instanceof RPTRootSubtreeSetStateQuery))
			throw new IllegalArgumentException("Query is not an instance of "+RPTRootSubtreeSetStateQuery.class);
		RPTRootSubtreeSetStateQuery ourQuery = ( RPTRootSubtreeSetStateQuery)query;

		XMLData data = RPTXmlStateQueryConverterUtils.createXmlQueryBase(query);
		
		if (ourQuery.getFilterExpression() != null)
			data.setAttributeValue(FILTER_EXPRESSION_ATTRIBUTE, ourQuery.getFilterExpression());

		if (ourQuery.getGroupValuePaths() != null)
			RPTXmlStateQueryConverterUtils.putPathArray(data, ourQuery.getGroupValuePaths());

		if (ourQuery.getLastLevelId() != null)
			data.setAttributeValue(LAST_LEVEL_ID_ATTRIBUTE, ourQuery.getLastLevelId().toString());
		
		return data.stringValue(false);
	}

	@Override
	public IRPTStateQuery convertStringToQuery(String queryString) throws RPTQueryConversionException {
		XMLData data = RPTXmlStateQueryConverterUtils.convertStringQueryToXml(queryString);
		
		Object[][] pathArray = RPTXmlStateQueryConverterUtils.extractPathArray(data);
		
		String filterExpressionString = data.getAttributeStringValue(FILTER_EXPRESSION_ATTRIBUTE, null);
		// An absent lastLevelId stays null and is passed to the constructor as null.
		String lastLevelId = data.getAttributeStringValue(LAST_LEVEL_ID_ATTRIBUTE, null);
		
		if (filterExpressionString != null)
			return new RPTRootSubtreeSetStateQuery(pathArray, filterExpressionString, lastLevelId);
		else
			return new RPTRootSubtreeSetStateQuery(pathArray, lastLevelId);
	}

}
