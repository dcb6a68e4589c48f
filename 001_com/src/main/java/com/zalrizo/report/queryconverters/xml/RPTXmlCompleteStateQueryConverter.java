/*
 * Converts complete state queries to and from XML. Writing emits only the base query element built
 * by the shared converter utilities. Reading returns the shared default instance, so the query
 * carries nothing beyond its type.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;

/**
 * Converter for RPTCompleteStateQuery class.
 * @see RPTCompleteStateQuery
 *
 */
public class RPTXmlCompleteStateQueryConverter extends RPTAbstractQueryConverter {

	@Override
	public Class getQueryClass() {
		return RPTCompleteStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTCompleteStateQuery.getMetaData().getQueryTypeString();
	}
	
	public String getOldQueryTypeString() {
		return "Complete state query";
	}

	@Override
	public String convertQueryToString( IRPTStateQuery query ) {
		return RPTXmlStateQueryConverterUtils.createXmlQueryBase( query ).stringValue( false );
	}

	@Override
	public IRPTStateQuery convertStringToQuery( String string ) {
		// The string is not parsed at all.
		return RPTCompleteStateQuery.getDefaultInstance();
	}

}
