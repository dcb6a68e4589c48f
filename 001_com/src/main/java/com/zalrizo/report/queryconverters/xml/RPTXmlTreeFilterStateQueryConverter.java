/*
 * Converts tree filter state queries to and from XML by delegating the query's element spec to the
 * spec-to-string converter registry. Writing checks the type, builds the shared Query element,
 * converts the spec to a string, and appends it, parsed as XML, as a child. Reading passes the
 * whole query string straight to the registry as a RPTTreeFilterElementSpec and does not use
 * convertStringQueryToXml.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.report.tree.RPTTreeFilterElementSpec;
import com.zalrizo.report.tree.query.RPTTreeFilterStateQuery;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlTreeFilterStateQueryConverter extends RPTAbstractQueryConverter {

	@Override
	public Class getQueryClass() {
		return RPTTreeFilterStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTTreeFilterStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	public String convertQueryToString(IRPTStateQuery query) throws RPTQueryConversionException {
		if (!(query instanceof RPTTreeFilterStateQuery))
			throw new IllegalArgumentException("Query is not an instance of "+RPTTreeFilterStateQuery.class);

		XMLData data = RPTXmlStateQueryConverterUtils.createXmlQueryBase(query);
		
		String xmlSpec = null;
		try {
			xmlSpec = RPTElementSpecToStringConverterRegistry.getInstance()
					.convertRPTElementSpecToString(((RPTTreeFilterStateQuery)query).getConverterSpec());
		} catch (RPTCannotConvertSpecException e) {
			throw new RPTQueryConversionException(e);
		}
		
		// The spec string is parsed into XML and nested under the Query element instead of being
		// stored as an attribute.
		data.addData(XMLData.valueOf(xmlSpec));
		
		return data.stringValue(false);
	}

	@Override
	public IRPTStateQuery convertStringToQuery(String queryString) throws RPTQueryConversionException {
		IRPTElementSpec spec;

		try {
			spec = RPTElementSpecToStringConverterRegistry.getInstance()
			.convertStringToRPTElementSpec(RPTTreeFilterElementSpec.class, queryString);
			// The cast depends on the registry returning an instance of the requested
			// RPTTreeFilterElementSpec class.
			return new RPTTreeFilterStateQuery((RPTTreeFilterElementSpec)spec);
		} catch (RPTCannotConvertSpecException e) {
			throw new RPTQueryConversionException(e);
		}
	}

}
