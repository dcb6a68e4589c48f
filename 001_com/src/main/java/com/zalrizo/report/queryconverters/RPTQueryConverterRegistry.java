/*
 * Maps query classes and query type strings to converters, and uses them to turn queries into
 * strings and back. The constructor installs an extractor that reads the type string from query
 * text and registers a fixed set of converters. convertStringToQuery goes from text to extractor
 * to type string to converter, and convertQueryToString looks up by the exact runtime class. A
 * single static instance is set by initialize and cleared by uninitialize, and getInstance returns
 * null until then.
 */
package com.zalrizo.report.queryconverters;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.external.RPTXmlParametrizedQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlCompleteStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlLevelNodeRecordsStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlLevelNodesStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlLevelSubtreeSetStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlPermissionedLevelNodeRecordsStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlPermissionedTableStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlPermissionedTreeStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlRecordsStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlRootNodeRecordsStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlRootSubtreeSetStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlStateQueryConverterUtils;
import com.zalrizo.report.queryconverters.xml.RPTXmlTableStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlTreeFilterStateQueryConverter;
import com.zalrizo.report.queryconverters.xml.RPTXmlTreeStateQueryConverter;
import com.zalrizo.report.util.IRPTTypeExtractor;

import java.util.HashMap;

/**
 * Registry of RPT query converters; they handle query to string translation and
 * vice versa. Query string representation must be type discriminated to
 * determine the concrete query type by the string
 */
public class RPTQueryConverterRegistry {

	// //////////////////////////////////////////////////////////////////////////
	//
	// registry
	//
	// //////////////////////////////////////////////////////////////////////////

	private static RPTQueryConverterRegistry instance;

	public static void initialize() {
		initialize(new RPTQueryConverterRegistry());
	}

	/**
	 * Both this method and uninitialize synchronize on the class, so the check and the set cannot
	 * interleave with another initialize or uninitialize. A second initialize without an
	 * uninitialize in between throws.
	 */
	public static synchronized void initialize(RPTQueryConverterRegistry registry) {
		if (isInitialized()) throw new IllegalStateException("Already initialized");
		instance = registry;
	}

	public static boolean isInitialized() {
		return getInstance() != null;
	}

	public static RPTQueryConverterRegistry getInstance() {
		return instance;
	}

	public static synchronized void uninitialize() {
		// After this, initialize may be called again.
		instance = null;
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// constructors
	//
	// //////////////////////////////////////////////////////////////////////////

	public RPTQueryConverterRegistry() {
		// Without an extractor, convertStringToQuery throws IllegalStateException.
		setQueryTypeExtractor(RPTXmlStateQueryConverterUtils.getQueryTypeExtractor());
		// A converter whose class or type string is already registered replaces the earlier entry
		// under that key, so when keys collide the later registration wins.
		registerQueryConverter(new RPTXmlCompleteStateQueryConverter());
		registerQueryConverter(new RPTXmlLevelNodeRecordsStateQueryConverter());
		registerQueryConverter(new RPTXmlRootNodeRecordsStateQueryConverter());
		registerQueryConverter(new RPTXmlLevelSubtreeSetStateQueryConverter());
		registerQueryConverter(new RPTXmlRootSubtreeSetStateQueryConverter());
		registerQueryConverter(new RPTXmlLevelNodesStateQueryConverter());
		registerQueryConverter(new RPTXmlPermissionedTreeStateQueryConverter());
		registerQueryConverter(new RPTXmlPermissionedLevelNodeRecordsStateQueryConverter());
		registerQueryConverter(new RPTXmlTreeStateQueryConverter());
		registerQueryConverter(new RPTXmlTreeFilterStateQueryConverter());
		registerQueryConverter(new RPTXmlTableStateQueryConverter());
		registerQueryConverter(new RPTXmlPermissionedTableStateQueryConverter());
		registerQueryConverter(new RPTXmlRecordsStateQueryConverter());
		registerQueryConverter(new RPTXmlParametrizedQueryConverter());
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// query type extractor: this extracts query type from query string
	//
	// //////////////////////////////////////////////////////////////////////////

	private IRPTTypeExtractor queryTypeExtractor = null;

	public IRPTTypeExtractor getQueryTypeExtractor() {
		return queryTypeExtractor;
	}

	public void setQueryTypeExtractor(IRPTTypeExtractor queryTypeExtractor) {
		this.queryTypeExtractor = queryTypeExtractor;
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// query converter management
	//
	// //////////////////////////////////////////////////////////////////////////

	private HashMap convertersByClass = new HashMap(11);
	/**
	 * Kept in step with convertersByClass by register and unregister; the initial capacity of 11
	 * is only a sizing hint.
	 */
	private HashMap convertersByTypeString = new HashMap(11);

	public int getRegisteredQueryConverterCount() {
		// Counts class entries, which can differ from the number of type strings if two converters
		// share one key but not the other.
		return convertersByClass.size();
	}

	public void registerQueryConverter(IRPTQueryConverter queryConverter) {
		convertersByClass.put(queryConverter.getQueryClass(), queryConverter);
		convertersByTypeString.put(queryConverter.getQueryTypeString(), queryConverter);
	}

	public void unregisterQueryConverter(IRPTQueryConverter queryConverter) {
		// Removes whatever converter is registered for this converter's class, which need not be
		// this instance.
		unregisterQueryConverter(queryConverter.getQueryClass());
	}

	public void unregisterQueryConverter(Class queryClass) {
		IRPTQueryConverter queryConverter = (IRPTQueryConverter) convertersByClass.remove(queryClass);
		if (queryConverter != null) {
			// The type string entry is removed using the removed converter's own type string.
			convertersByTypeString.remove(queryConverter.getQueryTypeString());
		}
	}

	public boolean isQueryConverterRegistered(IRPTQueryConverter converter) {
		// Checks by query class only, not by converter identity.
		return convertersByClass.containsKey(converter.getQueryClass());
	}

	public Class[] getQueryConverterClasses() {
		Class[] queryClasses = new Class[convertersByClass.size()];
		// Ordered by HashMap iteration, which is unspecified.
		convertersByClass.keySet().toArray(queryClasses);
		return queryClasses;
	}

	public IRPTQueryConverter getQueryConverter(Class queryClass) {
		return (IRPTQueryConverter) convertersByClass.get(queryClass);
	}

	public String[] getQueryConverterTypeStrings() {
		String[] queryTypes = new String[convertersByTypeString.size()];
		convertersByTypeString.keySet().toArray(queryTypes);
		return queryTypes;
	}

	public IRPTQueryConverter getQueryConverter(String queryType) {
		return (IRPTQueryConverter) convertersByTypeString.get(queryType);
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// query/string conversion
	//
	// //////////////////////////////////////////////////////////////////////////

	public String convertQueryToString(IRPTStateQuery q)
			throws RPTQueryConversionException {
		// Lookup uses the exact runtime class, so a subclass of a registered query class is not
		// found and triggers the IllegalStateException.
		IRPTQueryConverter queryConverter = getQueryConverter(q.getClass());
		if (queryConverter == null) {
			throw new IllegalStateException("Unsupported query type "
					+ q.getClass().getName());
		}
		return queryConverter.convertQueryToString(q);
	}

	public IRPTStateQuery convertStringToQuery(String queryString)
			throws RPTQueryConversionException {
		IRPTTypeExtractor queryTypeExtractor = getQueryTypeExtractor();
		if (queryTypeExtractor == null) {
			throw new IllegalStateException(
					"Query type extractor cannot be null in this case");
		}
		String queryType = queryTypeExtractor.extractTypeString(queryString);
		// A null type string is rejected up front, and the message then reads "Unsupported query
		// type null".
		if (queryType == null) {
			throw new IllegalArgumentException("Unsupported query type "
					+ queryType);
		}

		IRPTQueryConverter queryConverter = getQueryConverter(queryType);
		// A type string that the extractor finds but no converter is registered for is rejected
		// the same way.
		if (queryConverter == null) {
			throw new IllegalArgumentException("Unsupported query type "
					+ queryType);
		}
		return queryConverter.convertStringToQuery(queryString);
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// query type accessors
	//
	// //////////////////////////////////////////////////////////////////////////

	public String getQueryType(IRPTStateQuery query) {
		return getQueryTypeByClass(query.getClass());
	}

	public String getQueryTypeByClass(Class queryClass) {
		IRPTQueryConverter queryConverter = getQueryConverter(queryClass);
		// Null for a class with no registered converter.
		return queryConverter != null ? queryConverter.getQueryTypeString()
				: null;
	}

}
