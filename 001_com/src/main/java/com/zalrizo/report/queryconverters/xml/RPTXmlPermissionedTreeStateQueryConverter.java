/*
 * Converts permissioned tree queries to and from one XML element that holds the top level, the
 * filter, the last level and the tree metadata id as attributes. Writing always sets the top level
 * and the filter, and the other two only when non-null. Reading requires a non-empty top level,
 * defaults the filter to an empty string and defaults the rest to null.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.tree.query.RPTPermissionedTreeStateQuery;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * Converter for RPTPermissionedTreeStateQuery.
 */
public class RPTXmlPermissionedTreeStateQueryConverter extends RPTAbstractQueryConverter {
	
	private static final String ATTRIBUTE_TOP_LEVEL_ID = "topLevelId"; // NON-NLS
	private static final String ATTRIBUTE_LAST_LEVEL_ID = "lastLevelId"; // NON-NLS
	private static final String ATTRIBUTE_FILTER_EXPRESSION = "filterExpression"; // NON-NLS
	private static final String ATTRIBUTE_TREE_META_DATA_NAME = "treeMetaDataName"; // NON-NLS
	
	@Override
	public Class getQueryClass() {
		return RPTPermissionedTreeStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTPermissionedTreeStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	public String convertQueryToString( IRPTStateQuery query ) {
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.createXmlQueryBase( query );

		// The top level id is cast to String, so a query whose top level is of any other type
		// fails with ClassCastException.
		final String topLevelId = (String)((RPTPermissionedTreeStateQuery)query).getTopLevelId();
		final String filterExpression = ((RPTPermissionedTreeStateQuery)query).getFilterExpression();

		xmlData.setAttributeValue( ATTRIBUTE_TOP_LEVEL_ID, topLevelId );
		xmlData.setAttributeValue( ATTRIBUTE_FILTER_EXPRESSION, filterExpression );

		if( ((RPTPermissionedTreeStateQuery)query).getLastLevelId() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_LAST_LEVEL_ID, ((RPTPermissionedTreeStateQuery)query).getLastLevelId().toString() );
		}

		if( ((RPTPermissionedTreeStateQuery)query).getMetaDataId() != null ) {
			// The metadata id is written under treeMetaDataName and read back from the same
			// attribute into the constructor's metadata argument.
			xmlData.setAttributeValue( ATTRIBUTE_TREE_META_DATA_NAME, ((RPTPermissionedTreeStateQuery)query).getMetaDataId().toString() );
		}

		return xmlData.stringValue( false );
	}

	@Override
	public IRPTStateQuery convertStringToQuery( String queryString ) throws RPTQueryConversionException {
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.convertStringQueryToXml( queryString );

		final String topLevelId = xmlData.getAttributeStringValue( ATTRIBUTE_TOP_LEVEL_ID, null );
		// An absent or empty topLevelId stops conversion, and the exception carries the raw value,
		// null or empty. A whitespace-only value passes because it is not trimmed.
		if( ( topLevelId == null ) || ( topLevelId.isEmpty() ) ) {
			throw new RPTQueryConversionException( new XMLException( ATTRIBUTE_TOP_LEVEL_ID, xmlData.getName(), topLevelId ) );
		}
		else {
			final String lastLevelId = xmlData.getAttributeStringValue( ATTRIBUTE_LAST_LEVEL_ID, null );
			final String filterExpression = xmlData.getAttributeStringValue( ATTRIBUTE_FILTER_EXPRESSION, "" );
			final String treeMetaDataId = xmlData.getAttributeStringValue( ATTRIBUTE_TREE_META_DATA_NAME, null );

			// The constructor order is top level, filter, metadata id, last level.
			return new RPTPermissionedTreeStateQuery( topLevelId, filterExpression, treeMetaDataId, lastLevelId );
		}
	}

}
