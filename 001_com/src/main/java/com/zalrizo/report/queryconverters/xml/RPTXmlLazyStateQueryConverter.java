/*
 * Converts lazy state queries, which wrap a source query, to and from XML by nesting the source
 * query's own serialized form. Writing asks the converter registry to serialize the source query
 * and appends that as a child of the base element. Reading finds the child named Query and passes
 * its text back through the registry, so any registered query type can sit inside.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTLazyStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.queryconverters.RPTQueryConverterRegistry;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlLazyStateQueryConverter extends RPTAbstractQueryConverter {

	@Override
	public String getQueryTypeString() {
		return "Lazy state query";
	}

	@Override
	public Class getQueryClass() {
		return RPTLazyStateQuery.class;
	}

	@Override
	public IRPTStateQuery convertStringToQuery( String queryString ) throws RPTQueryConversionException {
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.convertStringQueryToXml( queryString );
		final XMLData sourceQueryXml = xmlData.getDocumentPart( "Query" );
		if( sourceQueryXml == null ) {
			// Without the nested source query no lazy query can be built, so a missing child fails
			// the whole conversion.
			throw new RPTQueryConversionException( XMLException.createElementNotFound( "Query" ) );
		}
		else {
			final IRPTStateQuery sourceQuery = RPTQueryConverterRegistry.getInstance().convertStringToQuery( sourceQueryXml.stringValue() );

			return new RPTLazyStateQuery( sourceQuery );
		}
	}

	@Override
	public String convertQueryToString( IRPTStateQuery query ) throws RPTQueryConversionException {
		final XMLData xmlData = RPTXmlStateQueryConverterUtils.createXmlQueryBase( query );
		final RPTLazyStateQuery lazyQuery = (RPTLazyStateQuery)query;

		xmlData.addData( XMLData.valueOf( RPTQueryConverterRegistry.getInstance().convertQueryToString( lazyQuery.getSourceQuery() ) ) );

		return xmlData.stringValue( false );
	}
}
