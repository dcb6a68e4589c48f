/*
 * Keeps a two-way mapping between field values and their aliases, with both maps in insertion
 * order. valueToAlias gives one alias per value, and getValueAliasPairs also lists any further
 * aliases that aliasToValue maps to the same value. Lookups by alias fall back to a
 * case-insensitive scan. The mapping is read from and written to Value elements with value and
 * alias attributes. getCorrectedInstance returns a copy without the values that a field's metadata
 * cannot convert.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.Pair;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueAliasesInfo implements IValueAliasesInfo {

	//----------------------------------------------------------------------------
	//							Instance variables definition
	//----------------------------------------------------------------------------
	
	private final OrderedMap<String, String> aliasToValue = new OrderedMap<String, String>();
	private final OrderedMap<String, String> valueToAlias = new OrderedMap<String, String>();

	//----------------------------------------------------------------------------
	//							Constructors definition
	//----------------------------------------------------------------------------
	
	public ValueAliasesInfo() {}
	
	public ValueAliasesInfo(ValueAliasesInfo valueAliasesInfo) {
		aliasToValue.putAll(valueAliasesInfo.aliasToValue);
		valueToAlias.putAll(valueAliasesInfo.valueToAlias);
	}
	
	public ValueAliasesInfo(final XMLData xml) throws XMLException {
		loadFromXML(xml);
	}
	
	//----------------------------------------------------------------------------
	//							Functions definition
	//----------------------------------------------------------------------------
	
	public static String getIgnoringKeysCase(final String key, final Map<String, String> aliasToValue_) {
		// Scans the map in order and returns the value of the first key that matches ignoring
		// case, or null when none does.
		String value = null;
		for (Map.Entry<String, String> en : aliasToValue_.entrySet()) {
			if (en.getKey().equalsIgnoreCase(key)) {
				value = en.getValue();
				break;
			}
		}
		return value;
	}

	public boolean put(String value, String alias) {
		final boolean added = aliasToValue.add(alias, value);
		// The non-short-circuit & makes the second add run even when the first returns false. The
		// result is true only if both adds return true.
		return added & valueToAlias.add(value, alias);
	}

	public String getAlias(String value) {
		return valueToAlias.get(value);
	}

	public String getValue(String alias) {
		String value = aliasToValue.get(alias);
		// Tries an exact match first, then a case-insensitive one, so alias High is found when
		// asked for high.
		return (value != null) ? value : getIgnoringKeysCase(alias, aliasToValue);
	}

	public void convertToXML(XMLData xml) {
		// Writes one Value element per pair, so a value with two aliases gives two elements;
		// loadFromXML reads each back through put.
		for (Pair<String, String> argumentPair : getValueAliasPairs()) {
			XMLData xmlImportArgument = XMLData.newInstance("Value");
			xmlImportArgument.setAttributeValue("value", argumentPair.getFirst());
			xmlImportArgument.setAttributeValue("alias", argumentPair.getSecond());
			xml.addData(xmlImportArgument);
		}
	}

	public boolean isEmpty() {
		return aliasToValue.isEmpty();
	}

	public Set<String> getValues() {
		return valueToAlias.keySet();
	}

	public Collection<Pair<String, String>> getValueAliasPairs() {
		List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		for (Map.Entry<String, String> e : valueToAlias.entrySet()) {
			final String value = e.getKey();
			final String ale = e.getValue();
			pairs.add(new Pair<String, String>(value, ale));
			// Adds each other alias mapped to the same value right after the value's own alias,
			// skipping the alias already added.
			for (Map.Entry<String, String> ee : aliasToValue.entrySet()) {
				final String val = ee.getValue();
				final String alias = ee.getKey();
				if (value.equals(val) && !ale.equals(alias))
					pairs.add(new Pair<String, String>(value, alias));
			}
		}
		return pairs;
	}

	public IValueAliasesInfo getCorrectedInstance(final IFieldMetaData fieldMetaData, final Collection<String> correctedUnconvertibleValues) {
		final Set<String> unconvertibleValues = findUnconvertibleValues(fieldMetaData);
		// correctedUnconvertibleValues is optional; when given, it receives the dropped values.
		// This instance is left unchanged.
		if (correctedUnconvertibleValues != null)
			correctedUnconvertibleValues.addAll(unconvertibleValues);
		final ValueAliasesInfo correctedAliases = new ValueAliasesInfo(this);
		for (String uval : unconvertibleValues)
			correctedAliases.removeMapping(uval);
		return correctedAliases;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aliasToValue == null) ? 0 : aliasToValue.hashCode());
		result = prime * result + ((valueToAlias == null) ? 0 : valueToAlias.hashCode());
		return result;
	}

	/**
	 * Both directions must match, and hashCode combines the same two maps, so equal instances hash
	 * alike.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ValueAliasesInfo))
			return false;
		final ValueAliasesInfo other = (ValueAliasesInfo) obj;
		if (aliasToValue == null) {
			if (other.aliasToValue != null)
				return false;
		} else if (!aliasToValue.equals(other.aliasToValue))
			return false;
		if (valueToAlias == null) {
			if (other.valueToAlias != null)
				return false;
		} else if (!valueToAlias.equals(other.valueToAlias))
			return false;
		return true;
	}

	public String toString() {
		return getClass().getSimpleName() + "[aliasToValue_=" + aliasToValue 
						+ ", valueToAlias_=" + valueToAlias + "]";
	}

	private void removeMapping(String unconvertibleValue) {
		valueToAlias.remove(unconvertibleValue);
		// Walks backwards so that removing entry i doesn't shift the entries still to be checked.
		// Every alias pointing at the value is removed.
		for (int i = aliasToValue.valueArray().length - 1;  i > -1;  i--)
			if (unconvertibleValue.equals(aliasToValue.valueArray()[i]))
				aliasToValue.remove(i);
	}

	private Set<String> findUnconvertibleValues(IFieldMetaData fieldMetaData) {
		if (null == fieldMetaData)
			throw new NullPointerException();
		Set<String> unconvertableValues = new HashSet<String>();
		// A null result from convertToValue counts as unconvertible for this field's type.
		for (String val : valueToAlias.keySet()) {
			if (null == StringConvertUtilityFunctions.convertToValue(val, fieldMetaData))
				unconvertableValues.add(val);
		}
		return unconvertableValues;
	}

	private void loadFromXML(final XMLData xml) throws XMLException {
		// Clears both maps first, so the result holds only what this XML defines.
		aliasToValue.clear();
		valueToAlias.clear();
		ISizedIterator iter = xml.getDocumentPartsByTagName("Value");
		if (iter.size() > 0) {
			while (iter.hasNext()) {
				final XMLData x = (XMLData) iter.next();
				final String attrName = "alias";
				final String alias = x.getAttributeStringValue(attrName, null);
				// A Value element without an alias or a value attribute throws XMLException naming
				// the attribute and the tag.
				if (alias == null)
					throw new XMLException(attrName, "Value");
				final String attrValue = "value";
				String value = x.getAttributeStringValue(attrValue, null);
				if (value == null)
					throw new XMLException(attrValue, "Value");
				put(value, alias);
			}
		}
	}
}
