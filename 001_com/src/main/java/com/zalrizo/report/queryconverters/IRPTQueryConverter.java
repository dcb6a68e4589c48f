package com.zalrizo.report.queryconverters;

import com.zalrizo.report.IRPTStateQuery;

/**
 * Represent RPT query converter; i.e. query to string to query converter.
 * Converters are associated with query class and query type string.
 * 
 * @param <Query>
 *            Represents RPT query.
 */
public interface IRPTQueryConverter<Query extends IRPTStateQuery> {

	/**
	 * Used as the key when looking up a converter for a query object.
	 */
	Class<Query> getQueryClass();
	/**
	 * This string must be unique among registered converters, as the registry maps it back to the
	 * converter.
	 */
	String getQueryTypeString();
	String convertQueryToString(Query query)
			throws RPTQueryConversionException;

	Query convertStringToQuery(String queryString)
			throws RPTQueryConversionException;

}
