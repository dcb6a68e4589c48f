/*
 * Restates the four converter methods as abstract, so a subclass has to implement each one.
 */
package com.zalrizo.report.queryconverters;

import com.zalrizo.report.IRPTStateQuery;

/**
 * Partial implementation of {@link IRPTQueryConverter}
 * 
 * @param <Query>
 */
public abstract class RPTAbstractQueryConverter<Query extends IRPTStateQuery> implements IRPTQueryConverter<Query> {
	@Override
	public abstract Class<Query> getQueryClass();
	@Override
	public abstract String getQueryTypeString();
	@Override
	public abstract String convertQueryToString(Query query) throws RPTQueryConversionException;
	@Override
	public abstract Query convertStringToQuery(String queryString) throws RPTQueryConversionException;
}
