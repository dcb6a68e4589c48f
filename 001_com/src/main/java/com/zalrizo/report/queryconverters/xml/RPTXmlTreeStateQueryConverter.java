/*
 * Converts tree state queries to and from XML using three attributes on the shared Query element:
 * top level id, filter expression and, when present, last level id. Reading requires a non-empty
 * top level id, defaults the filter to an empty string, leaves a missing last level id null, and
 * builds the query from the three values.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.tree.query.RPTTreeStateQuery;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlTreeStateQueryConverter extends RPTAbstractQueryConverter {

	private static final String TOP_LEVEL_ID_ATTRIBUTE = "topLevelId";
	private static final String LAST_LEVEL_ID_ATTRIBUTE = "lastLevelId";
	private static final String FILTER_EXPRESSION_ATTRIBUTE = "filterExpression";

	@Override
	public Class getQueryClass() {
		return RPTTreeStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTTreeStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	public String convertQueryToString(IRPTStateQuery query) {
		XMLData data = RPTXmlStateQueryConverterUtils.createXmlQueryBase(query);
		// The top level id is cast to String, so a query holding an id of another type fails with
		// ClassCastException here.
		String topLevelValue = (String) ((RPTTreeStateQuery)query).getTopLevelId();
		String filterExpr = ((RPTTreeStateQuery)query).getFilterExpression();
		data.setAttributeValue(TOP_LEVEL_ID_ATTRIBUTE, topLevelValue);
		data.setAttributeValue(FILTER_EXPRESSION_ATTRIBUTE, filterExpr);
		// The last level id is written only when set, through toString; reading returns null when
		// it is absent.
		if( (( RPTTreeStateQuery) query).getLastLevelId() != null )
			data.setAttributeValue(LAST_LEVEL_ID_ATTRIBUTE, (( RPTTreeStateQuery) query).getLastLevelId().toString());
		return data.stringValue(false);
	}

	@Override
	public IRPTStateQuery convertStringToQuery(String queryString) throws RPTQueryConversionException {
		XMLData data = RPTXmlStateQueryConverterUtils.convertStringQueryToXml(queryString);
		String topLevelValue = data.getAttributeStringValue(TOP_LEVEL_ID_ATTRIBUTE, null);
		// A missing or empty top level id is reported as an XMLException that names the attribute,
		// the element and the value found, wrapped in RPTQueryConversionException.
		if (topLevelValue == null || topLevelValue.isEmpty())
			throw new RPTQueryConversionException(new XMLException(TOP_LEVEL_ID_ATTRIBUTE, data.getName(), topLevelValue));
		// Unlike the root converters, which choose a separate constructor when there is no filter,
		// this converter passes an empty string for a missing filter.
		String filterExpr = data.getAttributeStringValue(FILTER_EXPRESSION_ATTRIBUTE, "");
		String lastLevelId = data.getAttributeStringValue(LAST_LEVEL_ID_ATTRIBUTE, null);
		return new RPTTreeStateQuery(topLevelValue, filterExpr, lastLevelId);
	}

}
