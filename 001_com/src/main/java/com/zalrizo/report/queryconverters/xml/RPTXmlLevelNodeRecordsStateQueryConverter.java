/*
 * Converts level node records queries between their objects and an XML element of attributes plus
 * an optional list of per-level filters. Writing puts the main level, its path to root, its filter
 * and its flags on the query element, and lists the filters of the other levels as LevelFilter
 * children. Reading rebuilds the same level and filter arrays and merges the main level's
 * attribute filter into them. Subclasses reuse both directions and change only the query class,
 * through createQuery, and the update flag default, through needsRecordUpdateOnTreeUpdate.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.tree.query.RPTLevelNodeRecordsStateQuery;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.util.ArrayList;

public class RPTXmlLevelNodeRecordsStateQueryConverter extends RPTAbstractQueryConverter {
	
	protected static final String ATTRIBUTE_PATH_TO_ROOT = "pathToRoot"; // NON-NLS
	protected static final String ATTRIBUTE_LEVEL_ID = "levelId"; // NON-NLS
	protected static final String ATTRIBUTE_FILTER_EXPRESSION = "filterExpression"; // NON-NLS
	protected static final String ATTRIBUTE_TREE_METADATA_NAME = "treeMetaDataName"; // NON-NLS
	protected static final String ATTRIBUTE_IGNORE_FILTERED_RECORDS = "ignoreFilteredRecords"; // NON-NLS
	protected static final String ATTRIBUTE_SEND_UPDATE_EVENTS = "sendUpdateEvents"; // NON-NLS
	
	protected static final String NODE_LEVEL_FILTERS_LIST = "LevelFiltersList"; // NON-NLS
	protected static final String NODE_LEVEL_FILTER = "LevelFilter"; // NON-NLS
	/**
	 * Same attribute name as ATTRIBUTE_LEVEL_ID, but it is read from each LevelFilter child rather
	 * than from the query element.
	 */
	protected static final String ATTRIBUTE_LEVEL_FILTERS_LEVEL = "levelId"; // NON-NLS
	protected static final String ATTRIBUTE_LEVEL_FILTERS_FILTER = "filterExpression"; // NON-NLS
	
	@Override
	public Class getQueryClass() {
		return RPTLevelNodeRecordsStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTLevelNodeRecordsStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	public String convertQueryToString( IRPTStateQuery query ) throws RPTQueryConversionException {
		if( !(query instanceof RPTLevelNodeRecordsStateQuery) ) {
			throw new IllegalArgumentException( "Query is not an instance of " + RPTLevelNodeRecordsStateQuery.class ); // NON-NLS
		}
		final RPTLevelNodeRecordsStateQuery levelNodeRecordsQuery = (RPTLevelNodeRecordsStateQuery)query;
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.createXmlQueryBase( query );

		if( levelNodeRecordsQuery.getLevelId() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_LEVEL_ID, levelNodeRecordsQuery.getLevelId().toString() );
		}
		if( levelNodeRecordsQuery.getGroupValuePathToRoot() != null ) {
			// Path values are joined with slashes, so a path of A and B is written as A/B.
			xmlData.setAttributeValue( ATTRIBUTE_PATH_TO_ROOT, UtilityFunctions.arrayToString( UtilityFunctions.toStringArray( levelNodeRecordsQuery.getGroupValuePathToRoot() ), "/" ) ); // NON-NLS
		}
		// The ignore flag is only written together with the main level's filter; when it is
		// absent, reading falls back to false.
		if( levelNodeRecordsQuery.getFilterExpression( levelNodeRecordsQuery.getLevelId() ) != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_IGNORE_FILTERED_RECORDS, levelNodeRecordsQuery.areFilteredOutRecordsIgnored() );
			xmlData.setAttributeValue( ATTRIBUTE_FILTER_EXPRESSION, levelNodeRecordsQuery.getFilterExpression( levelNodeRecordsQuery.getLevelId() ) );
		}
		if( levelNodeRecordsQuery.getTreeFieldsMetaDataId() != null ) {
			xmlData.setAttributeValue( ATTRIBUTE_TREE_METADATA_NAME, levelNodeRecordsQuery.getTreeFieldsMetaDataId().toString() );
		}
		// Written every time, so the value read back does not depend on the default from
		// needsRecordUpdateOnTreeUpdate.
		xmlData.setAttributeValue( ATTRIBUTE_SEND_UPDATE_EVENTS, levelNodeRecordsQuery.getSendRecordUpdateOnTreeUpdate() );

		// With a single level there is nothing to list beyond the attributes above.
		if( levelNodeRecordsQuery.getLevelIds().length > 1 ) {
			final XMLData xmlLevelFiltersList = XMLData.newInstance( NODE_LEVEL_FILTERS_LIST );
			boolean hasFilters = false;
			for( int levelIdIndex = 0; levelIdIndex < levelNodeRecordsQuery.getLevelIds().length; levelIdIndex++ ) {
				final Object levelId = levelNodeRecordsQuery.getLevelIds()[levelIdIndex];
				// The main level is skipped because its filter already travels in the
				// filterExpression attribute.
				if( !levelNodeRecordsQuery.getLevelId().equals( levelId ) ) {
					final String filterExpression = levelNodeRecordsQuery.getFilterExpression( levelId );
					// Levels with an empty filter are left out. The list element is only attached
					// when at least one entry was added, so a query whose other levels are
					// unfiltered produces no LevelFiltersList.
					if( filterExpression.length() > 0 ) {
						final XMLData xmlLevelFilter = XMLData.newInstance( NODE_LEVEL_FILTER );
						xmlLevelFilter.setAttributeValue( ATTRIBUTE_LEVEL_FILTERS_LEVEL, levelId.toString() );
						xmlLevelFilter.setAttributeValue( ATTRIBUTE_LEVEL_FILTERS_FILTER, filterExpression );
						xmlLevelFiltersList.addData( xmlLevelFilter );
						hasFilters = true;
					}
				}
			}
			if( hasFilters ) {
				xmlData.addData( xmlLevelFiltersList );
			}
		}

		return xmlData.stringValue( false );
	}

	/**
	 * Default for the send-update flag when the attribute is absent; subclasses may override it.
	 */
	protected boolean needsRecordUpdateOnTreeUpdate() {
		return true;
	}
	
	/**
	 * Factory hook called at the end of convertStringToQuery, so a subclass can build its own
	 * query type from the parsed values.
	 */
	protected IRPTStateQuery createQuery( Object[] pathToRoot, Object levelId, Object[] levels, String[] filterExpressions, String treeDataMetaId, boolean ignoreFilteredRecords, boolean sendUpdateEventsOnTreeUpdate ) {
		return new RPTLevelNodeRecordsStateQuery( pathToRoot, levelId, levels, filterExpressions, treeDataMetaId, ignoreFilteredRecords, sendUpdateEventsOnTreeUpdate );
	}

	@Override
	public IRPTStateQuery convertStringToQuery( String queryString ) throws RPTQueryConversionException {
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.convertStringQueryToXml( queryString );

		final String filterExpression = xmlData.getAttributeStringValue( ATTRIBUTE_FILTER_EXPRESSION, null );
		final String treeDataMetaId = xmlData.getAttributeStringValue( ATTRIBUTE_TREE_METADATA_NAME, null );
		final String levelId = xmlData.getAttributeStringValue( ATTRIBUTE_LEVEL_ID, null );
		final boolean sendUpdateEventsOnTreeUpdate = xmlData.getAttributeBooleanValue( ATTRIBUTE_SEND_UPDATE_EVENTS, needsRecordUpdateOnTreeUpdate() );

		// A missing levelId and a blank one are reported differently: absence is reported as
		// attribute not found, and an empty or whitespace-only value as an invalid value shown as
		// an empty quoted string.
		if( ( levelId == null ) || ( levelId.toString().trim().length() == 0 ) ) {
			final XMLException ex = ( levelId == null ? XMLException.createAttributeNotFoundInElement( ATTRIBUTE_LEVEL_ID, xmlData.getName() ) : new XMLException( ATTRIBUTE_LEVEL_ID, xmlData.getName(), "\"\"" ) ); // NON-NLS
			throw new RPTQueryConversionException( ex );
		}
		else {
			final String[] pathToRoot = UtilityFunctions.getTokens( xmlData.getAttributeStringValue( ATTRIBUTE_PATH_TO_ROOT, "" ), "/" ); // NON-NLS

			Object newLevel;
			Object newFilterExpression;
			final ArrayList levels = new ArrayList();
			final ArrayList filterExpressions = new ArrayList();
			final ISizedIterator levelsFiltersListIt = xmlData.getDocumentPartsByTagName( NODE_LEVEL_FILTERS_LIST );
			// Only the first LevelFiltersList is read. Entries missing either a level or a filter
			// are dropped, which keeps the levels and filterExpressions lists the same length and
			// aligned by index.
			if( levelsFiltersListIt.hasNext() ) {
				final XMLData xmlLevelsFiltersList = (XMLData)levelsFiltersListIt.next();
				final ISizedIterator levelsFiltersIt = xmlLevelsFiltersList.getDocumentPartsByTagName( NODE_LEVEL_FILTER );
				while( levelsFiltersIt.hasNext() ) {
					final XMLData xmlLevelFilter = (XMLData)levelsFiltersIt.next();

					newLevel = xmlLevelFilter.getAttributeStringValue( ATTRIBUTE_LEVEL_FILTERS_LEVEL, "" ); // NON-NLS
					newFilterExpression = xmlLevelFilter.getAttributeStringValue( ATTRIBUTE_LEVEL_FILTERS_FILTER, "" ); // NON-NLS
					if( ( newLevel.toString().length() > 0 ) && ( newFilterExpression.toString().length() > 0 ) ) {
						levels.add( newLevel );
						filterExpressions.add( newFilterExpression );
					}
				}
			}
			// The main level is merged in here. If the list already names it, the list's filter
			// wins and a differing attribute filter is only logged; otherwise the level is
			// appended with the attribute filter. For example, a list holding L2 with x>1 and
			// levelId L1 yields levels L2, L1 and filters x>1 plus the attribute value, which may
			// be null.
			int levelIdIndex = levels.indexOf( levelId );
			if( levelIdIndex >= 0 ) {
				if( !((String)filterExpressions.get( levelIdIndex )).equals( filterExpression ) ) {
					GlobalSystem.getLogFacility().debug().write( "Expression '" + filterExpression + "' for level '" + levelId.toString() + "' mismatches filter '" + filterExpressions.get( levelIdIndex ) + "'." ); // NON-NLS
				}
			}
			else {
				levels.add( levelId );
				filterExpressions.add( filterExpression );
			}

			final Object[] newLevels = new Object[levels.size()];
			final String[] newFilterExpressions = new String[filterExpressions.size()];
			levels.toArray( newLevels );
			filterExpressions.toArray( newFilterExpressions );
			// Repeated level ids are reported at debug level only; the query is still built with
			// every entry.
			final Object[] duplicateLevelIds = UtilityFunctions.excludeFromArray( newLevels, UtilityFunctions.distinctArray( newLevels ) );
			if( duplicateLevelIds.length > 0 ) {
				GlobalSystem.getLogFacility().debug().write( "Duplicate filter entries were found for the following levels: " + UtilityFunctions.arrayToString( UtilityFunctions.toStringArray( duplicateLevelIds ), ", " ) ); // NON-NLS
			}

			return createQuery( pathToRoot, levelId, newLevels, newFilterExpressions, treeDataMetaId, xmlData.getAttributeBooleanValue( ATTRIBUTE_IGNORE_FILTERED_RECORDS, false ), sendUpdateEventsOnTreeUpdate );
		}
	}

}
