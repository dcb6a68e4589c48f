/*
 * Converts level subtree set queries to and from one XML element carrying the level, the last
 * level, the slash-joined path to root and the filter as attributes. Writing includes each
 * attribute only when it is non-null. Reading requires a non-empty levelId and picks a constructor
 * by whether a filter attribute is present.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.tree.query.RPTLevelSubtreeSetStateQuery;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlLevelSubtreeSetStateQueryConverter extends RPTAbstractQueryConverter {

	private static final String ATTRIBUTE_PATH_TO_ROOT = "pathToRoot"; // NON-NLS
	private static final String ATTRIBUTE_LEVEL_ID = "levelId"; // NON-NLS
	private static final String ATTRIBUTE_LAST_LEVEL_ID = "lastLevelId"; // NON-NLS
	private static final String ATTRIBUTE_FILTER_EXPRESSION = "filterExpression"; // NON-NLS

	@Override
	public Class getQueryClass() {
		return RPTLevelSubtreeSetStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		// A fixed literal rather than a value taken from the query class's metadata.
		return "Level subtree set state query"; // NON-NLS
	}

	@Override
	public String convertQueryToString( IRPTStateQuery query ) throws RPTQueryConversionException {
		// Any other query type is rejected before XML is built.
		if( !(query instanceof RPTLevelSubtreeSetStateQuery) ) {
			throw new IllegalArgumentException( "Query is not an instance of " + RPTLevelSubtreeSetStateQuery.class ); // NON-NLS
		}
		final RPTLevelSubtreeSetStateQuery subtreeSetQuery = (RPTLevelSubtreeSetStateQuery)query;
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.createXmlQueryBase( query );

		if( subtreeSetQuery.getLevelId() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_LEVEL_ID, subtreeSetQuery.getLevelId().toString() );
		}
		
		if( subtreeSetQuery.getLastLevelId() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_LAST_LEVEL_ID, subtreeSetQuery.getLastLevelId().toString() );
		}

		if( subtreeSetQuery.getGroupValuePathToRoot() != null ) {
			// Path values are joined with slashes; for example, A and B become A/B.
			xmlData.setAttributeValue( ATTRIBUTE_PATH_TO_ROOT, UtilityFunctions.arrayToString( UtilityFunctions.toStringArray( subtreeSetQuery.getGroupValuePathToRoot() ), "/" ) ); // NON-NLS
		}
		if( subtreeSetQuery.getFilterExpression() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_FILTER_EXPRESSION, subtreeSetQuery.getFilterExpression() );
		}

		return xmlData.stringValue( false );
	}

	@Override
	public IRPTStateQuery convertStringToQuery( String queryString ) throws RPTQueryConversionException {
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.convertStringQueryToXml( queryString );

		final String exprFilter = xmlData.getAttributeStringValue( ATTRIBUTE_FILTER_EXPRESSION, null );
		final String levelId = xmlData.getAttributeStringValue( ATTRIBUTE_LEVEL_ID, null );
		// The check uses isEmpty without trimming, so a whitespace-only levelId is accepted here.
		// The exception receives the raw value, which is null when the attribute is absent.
		if( ( levelId == null ) || levelId.isEmpty() ) {
			throw new RPTQueryConversionException( new XMLException( ATTRIBUTE_LEVEL_ID, xmlData.getName(), levelId ) );
		}
		else {
			final String lastLevelId = xmlData.getAttributeStringValue( ATTRIBUTE_LAST_LEVEL_ID, null );
			// An absent path is tokenized from an empty string.
			final String[] pathToRoot = UtilityFunctions.getTokens( xmlData.getAttributeStringValue( ATTRIBUTE_PATH_TO_ROOT, "" ), "/" ); // NON-NLS

			if( exprFilter != null ) {
				// The argument order here is path, level, filter, last level; the Object-cast call
				// below selects the overload without a filter.
				return new RPTLevelSubtreeSetStateQuery( pathToRoot, levelId, exprFilter, lastLevelId );
			}
			else {
				return new RPTLevelSubtreeSetStateQuery( (Object[])pathToRoot, (Object)levelId, (Object)lastLevelId );
			}
		}
	}

}
