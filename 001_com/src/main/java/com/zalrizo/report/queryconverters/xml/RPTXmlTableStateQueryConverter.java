/*
 * Converts table state queries to and from XML. Writing stores the filter, the initial record
 * limit and the update-events flag in every case, and the moving field ids and metadata id only
 * when they are set. Reading applies defaults for absent attributes and passes everything to the
 * five-argument RPTTableStateQuery constructor.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.table.query.RPTTableStateQuery;
import com.zalrizo.util.xml.XMLData;

/**
 * An XML query converter for table state queries
 */
public class RPTXmlTableStateQueryConverter extends RPTAbstractQueryConverter {

	private static final String FILTER_EXPRESSION_ATTRIBUTE = "filterExpression";
	private static final String RECORD_LIMIT_ATTRIBUTE = "recordLimit";
	private static final String MOVING_FIELDS_ATTRIBUTE = "movingFields";
	private static final String META_DATA_NAME_ATTRIBUTE = "metaDataName";
	private static final String SEND_UPDATE_EVENTS_ATTRIBUTE = "sendUpdateEvents";

	@Override
	public Class getQueryClass() {
		return RPTTableStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTTableStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	public String convertQueryToString(IRPTStateQuery query) {
		XMLData data = RPTXmlStateQueryConverterUtils.createXmlQueryBase(query);
		// No type check is made here; a query of another class fails with ClassCastException on
		// this cast.
		RPTTableStateQuery ourQuery = (RPTTableStateQuery) query;
		data.setAttributeValue(FILTER_EXPRESSION_ATTRIBUTE, ourQuery.getFilterExpression());
		data.setAttributeValue(RECORD_LIMIT_ATTRIBUTE, ourQuery.getInitialStateRecordLimit());
		// The flag is always written, so the true default used when reading applies only to
		// strings that lack the attribute.
		data.setAttributeValue(SEND_UPDATE_EVENTS_ATTRIBUTE, ourQuery.isSendUpdateEvents());
		if (ourQuery.getMovingFieldIds() != null)
			data.setAttributeValue(MOVING_FIELDS_ATTRIBUTE, ourQuery.getMovingFieldIds());
		if (ourQuery.getMetaDataId() != null)
			data.setAttributeValue(META_DATA_NAME_ATTRIBUTE, ourQuery.getMetaDataId().toString());
		return data.stringValue(false);
	}

	@Override
	public IRPTStateQuery convertStringToQuery(String queryString) throws RPTQueryConversionException {
		XMLData data = RPTXmlStateQueryConverterUtils.convertStringQueryToXml(queryString);
		String filterExpression = data.getAttributeStringValue(FILTER_EXPRESSION_ATTRIBUTE, "");
		// An absent filter reads as an empty string and an absent limit as -1.
		int recordLimit = data.getAttributeIntegerValue(RECORD_LIMIT_ATTRIBUTE, -1);
		// movingFields stays null when the attribute is absent.
		String[] movingFields = data.getAttributeArrayValue(MOVING_FIELDS_ATTRIBUTE, (String[])null);
		String metaDataName = data.getAttributeStringValue(META_DATA_NAME_ATTRIBUTE, null);
		// Update events default to true when the attribute is absent.
		boolean sendUpdateEvents = data.getAttributeBooleanValue(SEND_UPDATE_EVENTS_ATTRIBUTE, true);
		return new RPTTableStateQuery(filterExpression, recordLimit, movingFields,
			metaDataName, sendUpdateEvents);
	}

}
