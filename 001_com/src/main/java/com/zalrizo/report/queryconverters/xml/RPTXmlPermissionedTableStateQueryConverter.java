/*
 * Converts permissioned table queries to and from one XML element of attributes: filter
 * expression, metadata id, initial record limit and moving field ids. The filter and the record
 * limit are always written, and the other two only when non-null. Reading fills any missing
 * attribute with a fixed default.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.table.query.RPTPermissionedTableStateQuery;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlPermissionedTableStateQueryConverter extends RPTAbstractQueryConverter {

	private static final String ATTRIBUTE_FILTER_EXPRESSION = "filterExpression"; // NON-NLS
	private static final String ATTRIBUTE_META_DATA_ID = "metaDataId"; // NON-NLS
	private static final String ATTRIBUTE_RECORD_LIMIT = "recordLimit"; // NON-NLS
	private static final String ATTRIBUTE_MOVING_FIELDS = "movingFields"; // NON-NLS

	@Override
	public Class getQueryClass() {
		return RPTPermissionedTableStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTPermissionedTableStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	public String convertQueryToString( IRPTStateQuery query ) {
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.createXmlQueryBase( query );

		// There is no type check, so a query of another class fails here with ClassCastException.
		final RPTPermissionedTableStateQuery tableQuery = (RPTPermissionedTableStateQuery)query; 
		
		xmlData.setAttributeValue( ATTRIBUTE_FILTER_EXPRESSION, (tableQuery).getFilterExpression() );
		if( tableQuery.getMetaDataId() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_META_DATA_ID, tableQuery.getMetaDataId().toString() );
		}
		xmlData.setAttributeValue( ATTRIBUTE_RECORD_LIMIT, tableQuery.getInitialStateRecordLimit() );
		if( tableQuery.getMovingFieldIds() != null ) {
			// The moving field ids are stored as one array attribute and read back through
			// getAttributeArrayValue.
			xmlData.setAttributeValue( ATTRIBUTE_MOVING_FIELDS, tableQuery.getMovingFieldIds() );
		}

		return xmlData.stringValue( false );
	}

	@Override
	public IRPTStateQuery convertStringToQuery( String string ) throws RPTQueryConversionException {
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.convertStringQueryToXml( string );

		// Defaults when absent: an empty filter, a null metadata id, a record limit of -1 and null
		// moving fields.
		final String filterExpression = xmlData.getAttributeStringValue( ATTRIBUTE_FILTER_EXPRESSION, "" );
		final String metaDataId = xmlData.getAttributeStringValue( ATTRIBUTE_META_DATA_ID, null );
		final int recordLimit = xmlData.getAttributeIntegerValue( ATTRIBUTE_RECORD_LIMIT, -1 );
		// Casting null to String[] picks the array-typed overload of getAttributeArrayValue.
		final String[] movingFields = xmlData.getAttributeArrayValue( ATTRIBUTE_MOVING_FIELDS, (String[])null );

		return new RPTPermissionedTableStateQuery( filterExpression, metaDataId, recordLimit, movingFields );
	}

}
