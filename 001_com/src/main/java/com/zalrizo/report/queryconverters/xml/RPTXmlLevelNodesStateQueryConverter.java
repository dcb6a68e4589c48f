/*
 * Converts level nodes queries to and from a single XML element whose attributes hold the level,
 * the last level, the slash-joined path to root and the filter. Each attribute is written only
 * when its value is non-null. Reading requires only levelId and uses null for the others, except
 * the path, which is tokenized from an empty string when absent.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.tree.query.RPTLevelNodesStateQuery;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlLevelNodesStateQueryConverter extends RPTAbstractQueryConverter {

	private static final String ATTRIBUTE_PATH_TO_ROOT = "pathToRoot"; // NON-NLS
	private static final String ATTRIBUTE_LEVEL_ID = "levelId"; // NON-NLS
	private static final String ATTRIBUTE_LAST_LEVEL_ID = "lastLevelId"; // NON-NLS
	private static final String ATTRIBUTE_FILTER_EXPRESSION = "filterExpression"; // NON-NLS

	@Override
	public Class getQueryClass() {
		return RPTLevelNodesStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTLevelNodesStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	public String convertQueryToString( IRPTStateQuery query ) throws RPTQueryConversionException {
		// Other query types are rejected with an unchecked exception before any XML is built.
		if( !(query instanceof RPTLevelNodesStateQuery) ) {
			throw new IllegalArgumentException( "Query is not an instance of " + RPTLevelNodesStateQuery.class ); // NON-NLS
		}
		final RPTLevelNodesStateQuery levelNodesQuery = (RPTLevelNodesStateQuery)query;
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.createXmlQueryBase( query );

		if( levelNodesQuery.getLevelId() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_LEVEL_ID, levelNodesQuery.getLevelId().toString() );
		}

		if( levelNodesQuery.getLastLevelId() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_LAST_LEVEL_ID, levelNodesQuery.getLastLevelId().toString() );
		}

		// Path values are joined with slashes, so a path of A and B is written as A/B and split on
		// the same separator when read.
		if( levelNodesQuery.getGroupValuePathToRoot() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_PATH_TO_ROOT, UtilityFunctions.arrayToString( UtilityFunctions.toStringArray( levelNodesQuery.getGroupValuePathToRoot() ), "/" ) ); // NON-NLS
		}
		if( levelNodesQuery.getFilterExpression() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_FILTER_EXPRESSION, levelNodesQuery.getFilterExpression() );
		}

		return xmlData.stringValue( false );
	}

	@Override
	public IRPTStateQuery convertStringToQuery( String queryString ) throws RPTQueryConversionException {
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.convertStringQueryToXml( queryString );

		// Although levelId is optional when writing, reading rejects a missing, empty or
		// whitespace-only levelId. The message uses String.valueOf, so an absent attribute shows
		// as null.
		final String levelId = xmlData.getAttributeStringValue( ATTRIBUTE_LEVEL_ID, null );
		if( ( levelId == null ) || ( levelId.toString().trim().length() == 0 ) ) {
			throw new RPTQueryConversionException( new XMLException( ATTRIBUTE_LEVEL_ID, xmlData.getName(), String.valueOf( levelId ) ) );
		}
		else {
			final String exprFilter = xmlData.getAttributeStringValue( ATTRIBUTE_FILTER_EXPRESSION, null );
			final String[] pathToRoot = UtilityFunctions.getTokens( xmlData.getAttributeStringValue( ATTRIBUTE_PATH_TO_ROOT, "" ), "/" ); // NON-NLS
			final String lastLevelId = xmlData.getAttributeStringValue( ATTRIBUTE_LAST_LEVEL_ID, null );

			// Whether a filter attribute is present picks the constructor. The casts on the other
			// branch select the overload that takes Object parameters and no filter.
			if( exprFilter != null ) {
				return new RPTLevelNodesStateQuery( pathToRoot, levelId, lastLevelId, exprFilter );
			}
			else {
				return new RPTLevelNodesStateQuery( (Object[])pathToRoot, (Object)levelId, (Object)lastLevelId );
			}
		}
	}
}
