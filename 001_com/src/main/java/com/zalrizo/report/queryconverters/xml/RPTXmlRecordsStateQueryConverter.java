/*
 * Converts records state queries to and from an XML string. Writing builds the shared Query
 * element and stores the filter text, record limit, metadata id and remove-event flag as
 * attributes. Reading parses that element back, fills in defaults for missing attributes, looks up
 * the fields metadata registered under the id, and compiles the filter against it into a BoolExpr
 * before creating the query.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.record.query.RPTRecordsStateQuery;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

/**
 * An XML query converter for records state queries
 */
public class RPTXmlRecordsStateQueryConverter extends RPTAbstractQueryConverter<RPTRecordsStateQuery> {

	private static final String FILTER_EXPRESSION_ATTRIBUTE = "filterExpression";
	private static final String META_DATA_ID_ATTRIBUTE = "metaDataId";
	private static final String RECORD_LIMIT_ATTRIBUTE = "recordLimit";
	private static final String GENERATE_REMOVE_EVENT_ATTRIBUTE = "generateRemoveEvent";

	@Override
	public Class<RPTRecordsStateQuery> getQueryClass() {
		return RPTRecordsStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTRecordsStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	public String convertQueryToString(RPTRecordsStateQuery query) {
		XMLData data = RPTXmlStateQueryConverterUtils.createXmlQueryBase(query);
		// The expression is stored as its toString form, so reading it back depends on that text
		// being parseable again by BoolExpr with the same fields metadata.
		data.setAttributeValue(FILTER_EXPRESSION_ATTRIBUTE, query.getExpression().toString());
		data.setAttributeValue(RECORD_LIMIT_ATTRIBUTE, query.getRecordsLimit());
		data.setAttributeValue(META_DATA_ID_ATTRIBUTE, query.getRecordMetaDataIdentifier());
		data.setAttributeValue(GENERATE_REMOVE_EVENT_ATTRIBUTE, query.getGenerateRemoveEvent());
		return data.stringValue(false);
	}

	@Override
	public RPTRecordsStateQuery convertStringToQuery(String queryString) throws RPTQueryConversionException {
		try {
			XMLData data = RPTXmlStateQueryConverterUtils.convertStringQueryToXml(queryString);
			String filterExpression = data.getAttributeStringValue(FILTER_EXPRESSION_ATTRIBUTE, "");
			// Missing attributes fall back to an empty filter, a limit of -1, no metadata id and
			// no remove events.
			int recordLimit = data.getAttributeIntegerValue(RECORD_LIMIT_ATTRIBUTE, -1);
			String metaDataId = data.getAttributeStringValue(META_DATA_ID_ATTRIBUTE, null);
			boolean generateRemoveEvent = data.getAttributeBooleanValue(GENERATE_REMOVE_EVENT_ATTRIBUTE, false);
			// The metadata id has to be resolved first, because its fields metadata is what the
			// filter text is parsed against on the next line.
			IFieldsMetaData fieldsMetaData = MetaDataRegistry.getInstance().getMetaData(metaDataId).getFieldsMetaData();
			BoolExpr expr = new BoolExpr(fieldsMetaData, filterExpression);
			RPTRecordsStateQuery query = new RPTRecordsStateQuery(expr, recordLimit);
			query.setRecordMetaDataIdentifier(metaDataId);
			query.setGenerateRemoveEvent(generateRemoveEvent);
			return query;
		} catch (ExprException e) {
			throw new RPTQueryConversionException(e);
		}
	}

}
