/*
 * Converts a FieldsContainer to an XML tree and back. The root element is "Fields", with one
 * "NumericField" or "StringField" child per field, each holding the field in "name" and "value"
 * attributes. Writing emits every numeric field first and then every string field. Reading gathers
 * children by tag name in the same order and stores each pair through setFieldValue. A null string
 * value is written as an empty attribute, so it reads back as "" rather than null.
 */
package com.zalrizo.util;

import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class XMLFieldsContainerConverter
{
	/**
	 * Root tag name; public so that callers can recognise or build the enclosing element.
	 */
	public static final String FIELDS_ELEM = "Fields";
	private static final String NUMERIC_FIELD_ELEM = "NumericField";
	private static final String STRING_FIELD_ELEM = "StringField";
	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "value"; 

	public static XMLData fieldsContainerToXML(FieldsContainer fieldsContainer)
	{
		XMLData xmlData = new XMLData();
		xmlData.setDocumentRoot(xmlData.createNewElement(FIELDS_ELEM));
		Iterator iter = fieldsContainer.getNumericFields();
		while (iter.hasNext())
		{
			// Each field is built as its own small XMLData whose root element becomes a child of
			// the "Fields" root through addData.
			XMLData fieldXMLData = new XMLData();
			fieldXMLData.setDocumentRoot(fieldXMLData.createNewElement(NUMERIC_FIELD_ELEM));
			// The numeric iterator yields ObjectToDoubleHashMap.Entry items, so the value is a
			// primitive double and needs no null check.
			ObjectToDoubleHashMap.Entry entry = (ObjectToDoubleHashMap.Entry) iter.next();
			fieldXMLData.setAttributeValue(NAME_ATTR, entry.getKey().toString());
			fieldXMLData.setAttributeValue(VALUE_ATTR, StringConvertUtilityFunctions.doubleToString(entry.getValue()));
			xmlData.addData(fieldXMLData);
		}
		iter = fieldsContainer.getStringFields();
		while (iter.hasNext())
		{
			XMLData fieldXMLData = new XMLData();
			fieldXMLData.setDocumentRoot(fieldXMLData.createNewElement(STRING_FIELD_ELEM));
			Map.Entry entry = (Map.Entry) iter.next();
			fieldXMLData.setAttributeValue(NAME_ATTR, entry.getKey().toString());
			// A null value becomes "", so a null field and an empty field produce the same XML.
			fieldXMLData.setAttributeValue(VALUE_ATTR, entry.getValue() != null ? (String) entry.getValue() : "");
			xmlData.addData(fieldXMLData);
		}
		return xmlData;
	}

	public static FieldsContainer xmlToFieldsContainer(XMLData xmlData)
	{
		FieldsContainer fieldsContainer = new FieldsContainer();
		// getChildrenByTagName returns an array, which is wrapped in a list only so that the loop
		// can use an Iterator.
		Iterator iter = Arrays.asList(xmlData.getChildrenByTagName(NUMERIC_FIELD_ELEM)).iterator();
		while (iter.hasNext())
		{
			XMLData data = (XMLData) iter.next();
			String name = data.getAttributeStringValue(NAME_ATTR);
			double value = data.getAttributeDoubleValue(VALUE_ATTR);
			// The double overload of setFieldValue puts the field among the numeric fields again.
			fieldsContainer.setFieldValue(name, value);
		}
		iter = Arrays.asList(xmlData.getChildrenByTagName(STRING_FIELD_ELEM)).iterator();
		while (iter.hasNext())
		{
			XMLData data = (XMLData) iter.next();
			String name = data.getAttributeStringValue(NAME_ATTR);
			// A missing "value" attribute falls back to "", matching how null values are written.
			String value = data.getAttributeStringValue(VALUE_ATTR, "");
			fieldsContainer.setFieldValue(name, value);
		}
		return fieldsContainer;
	}
}
