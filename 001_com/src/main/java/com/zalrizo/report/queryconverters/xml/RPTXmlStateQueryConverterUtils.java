/*
 * Helpers shared by the XML state query converters. Writing starts with createXmlQueryBase, which
 * makes the Query root element and tags it with the type string of the converter registered for
 * the query class; putPathArray can then add a PathList of slash-joined paths. Reading starts with
 * convertStringQueryToXml, which parses the text and returns its Query element; extractPathArray
 * reverses putPathArray.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.queryconverters.IRPTQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.queryconverters.RPTQueryConverterRegistry;
import com.zalrizo.report.util.xml.RPTXmlTypeExtractor;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlStateQueryConverterUtils {

	/**
	 * The constructor is package-private because only static members are used.
	 */
	RPTXmlStateQueryConverterUtils() {
		super();
	}

	/** String to separate elements of a tree path */
	public static final String TREE_PATH_ELEMENT_DELIMITER = "/";
	/** Name of a root XML element that is used to embed query data */
	public static final String QUERY_ELEMENT = "Query";
	
	/** Name of the element that holds a list of paths */
	public static final String PATH_LIST_ELEMENT = "PathList";

	/** Name of a root XML element that is used to embed a single path */
	public static final String PATH_ELEMENT = "Path";
	
	/** Attribute that is used to store path elements */
	public static final String ATTRIBUTE_VALUE = "value";
	
	/** Common attribute name for query types */
	public static final String ATTRIBUTE_QUERY_TYPE = "queryType";

	/**
	 * The type extractor is created the first time it is used and then reused.
	 */
	private static RPTXmlTypeExtractor queryTypeExtractor = null;

	public static RPTXmlTypeExtractor getQueryTypeExtractor() {
		if (queryTypeExtractor == null)
			queryTypeExtractor = new RPTXmlTypeExtractor(ATTRIBUTE_QUERY_TYPE);
		return queryTypeExtractor;
	}

	public static XMLData convertStringQueryToXml(String queryString) throws RPTQueryConversionException {
		XMLData xmlData = null;
		try {
			// Malformed XML is rethrown as RPTQueryConversionException, so callers handle only one
			// exception type.
			xmlData = XMLData.valueOfWithException(queryString);
		} catch (XMLBadDataException e) {
			throw new RPTQueryConversionException(e);
		}

		// Converters read their attributes from the Query element, not from the document root, so
		// text without that element is rejected.
		XMLData queryXmlData = xmlData.getDocumentPart(QUERY_ELEMENT);
		if (queryXmlData == null)
			throw new RPTQueryConversionException(XMLException.createElementNotFound(QUERY_ELEMENT));

		return queryXmlData;

	}

	public static XMLData createXmlQueryBase(IRPTStateQuery query ) {
		// The type string comes from whichever converter the registry holds for the query's
		// runtime class; when none is registered the method returns null.
		IRPTQueryConverter converter = RPTQueryConverterRegistry.getInstance().getQueryConverter(
				query.getClass());
		if (converter != null) {
			String queryType = converter.getQueryTypeString();
			XMLData queryXmlData = XMLData.newInstance(QUERY_ELEMENT);
			getQueryTypeExtractor().putTypeString(queryXmlData, queryType);
			return queryXmlData;
		}
		return null;
	}

	/**
	 * Each path becomes one Path element whose value attribute joins its elements with "/". For
	 * example {{"A","B"},{"C"}} produces Path values "A/B" and "C". A null or empty array adds no
	 * PathList at all.
	 */
	public static void putPathArray(XMLData data, Object[][] pathArray) {
		if (pathArray != null && pathArray.length > 0) {
			XMLData pathListData = new XMLData();
			pathListData.setDocumentRoot(pathListData.createNewElement(RPTXmlStateQueryConverterUtils.PATH_LIST_ELEMENT));
			for (int i=0; i<pathArray.length; i++) {
				XMLData pathData = new XMLData();
				pathData.setDocumentRoot(pathData.createNewElement(RPTXmlStateQueryConverterUtils.PATH_ELEMENT));
				pathData.setAttributeValue(RPTXmlStateQueryConverterUtils.ATTRIBUTE_VALUE, 
						UtilityFunctions.arrayToString(UtilityFunctions.toStringArray(pathArray[i]), 
								RPTXmlStateQueryConverterUtils.TREE_PATH_ELEMENT_DELIMITER));
				pathListData.addData(pathData);
			}
			data.addData(pathListData);
		}
	}

	public static boolean isPathListSpecified(XMLData xmlData) {
		return (xmlData.getDocumentPart(PATH_LIST_ELEMENT) != null);
	}

	/**
	 * Returns null when there is no PathList, and a single empty path, new Object[1][0], when the
	 * PathList has no Path children. Otherwise each value is split at "/", so "A/B" reads back as
	 * {"A","B"}. Elements come back as strings whatever type they had when written.
	 */
	public static Object[][] extractPathArray(XMLData xmlData) {
		XMLData pathList = xmlData.getDocumentPart(PATH_LIST_ELEMENT);
		Object[][] result = null;
		if (pathList != null) {
			ISizedIterator iter = pathList.getDocumentPartsByTagName(PATH_ELEMENT);
			int size = iter.size();
			if (size == 0)
				result = new Object[1][0];
			else {
				result = new Object[size][];
				for (int i=0; i<size; i++) {
					XMLData pathData = (XMLData)iter.next();
					// A Path with no value attribute is read as an empty string.
					String pathString = pathData.getAttributeStringValue(ATTRIBUTE_VALUE, "");
					result[i] = UtilityFunctions.getTokens(pathString, TREE_PATH_ELEMENT_DELIMITER);
				}
			}
		}
		return result;
	}
}
