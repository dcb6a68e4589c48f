/*
 * Maps a numeric field value to a named range and turns the match into a RangeGroupValue that
 * serves as a group key. The set of ranges used can differ per record, chosen by the value of a
 * key field. Ranges come from an XML settings file through load, or from a RangeSet through
 * createRangeGrouperHelper, into rangeDescriptions_, which maps each route key to its ranges
 * ordered by index; save writes that map back in the same XML layout. getRangeGroupValue reads the
 * route key from the record, picks that route's ranges or the default ones, and returns the first
 * range in index order that holds the value. Each range also carries a factor from 0 to 1 giving
 * its position between the lowest and highest index of its list.
 */
package com.zalrizo.report.util;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEditableFieldMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class RPTRangeGrouperHelper {

	/**
	 * Number held by a RangeGroupValue built without a range; fillValidValues uses the same number
	 * as the key of the Undefined entry for double fields.
	 */
	public static final double DEFAULT_VALUE = Double.NaN;
	private static final String UNDEFINED_VALUE = "Undefined";
	/**
	 * One shared instance, returned for every value that is NaN or falls in no range, so callers
	 * receive the same object each time.
	 */
	protected static final RangeGroupValue DEFAULT_GROUP_VALUE = new RangeGroupValue();
	/**
	 * Route key for ranges that apply when a record has no key value or has a key with no ranges
	 * of its own; also the key given to a RangeList element that has no keyFieldValueList
	 * attribute.
	 */
	protected static final String DEFAULT_ROUTE_VALUE = "default_route_value";

	protected static final String RANGE_GROUPER_SETTINGS_ELEMENT = "RangeGrouperSettings",
			RANGE_LIST_ELEMENT = "RangeList",
			RANGE_ELEMENT = "Range",
			KEY_FIELD_VALUE_ATTR = "keyFieldValueList",
			MIN_VALUE_ATTR = "minValue",
			MAX_VALUE_ATTR = "maxValue",
			DESCRIPTION_ATTR = "description",
			INDEX_ATTR = "index";

	/**
	 * Identifier of the record field whose value chooses which route's ranges apply.
	 */
	private String rangeSettingsKeyFieldId;
	private IFieldMetaData fieldMetaData;

	/**
	 * Route key to its ranges, ordered by index; stays null until initialize or loadRangeSet runs,
	 * which haveRangesConfiguration reports.
	 */
	protected HashMap<String, TreeSet<RangeDescription>> rangeDescriptions_;

	/**
	 * Класс RangeDescription описывает диапозон.
	 *
	 */
	public static class RangeDescription implements Comparable {
		private double min;
		private double max;
		private String description;
		private int index;

		/**
		 * Фактор разброса значения в диапазоне. Значение находится в диапазоне
		 * от 0 до 1, 0 - означает минимальное значение, 1 - максимальное.
		 *
		 */
		private double factor = Double.NaN;

		public RangeDescription(double min, double max, String description, int index) {
			this.min = min;
			this.max = max;
			this.description = description;
			this.index = index;
		}

		/**
		 * Both bounds are inclusive, so a value on a shared boundary fits both neighbouring
		 * ranges, and findRangeDescription picks the one with the lower index.
		 */
		public boolean inRange(double val) {
			return min <= val && val <= max;
		}

		public String getDescription() {
			return this.description;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public int compareTo(Object o) {
			// Ordering by index alone means a TreeSet keeps one range per index, so adding a
			// second range with the same index under a route has no effect.
			return this.index - ((RangeDescription) o).index;
		}

		/**
		 * @return Фактор разброса значения в диапазоне. Значение находится в
		 *         диапазоне от 0 до 1, 0 - означает минимальное значение, 1 -
		 *         максимальное.
		 */
		public double getFactor() {
			return factor;
		}

		/**
		 * Устанавливает фактор разброса значения внутри диапазона.
		 *
		 * @param newValue
		 */
		protected void setFactor(double newValue) {
			factor = newValue;
		}

		@Override
		public String toString() {
			return "RangeDescription [index=" + index + ", min=" + min + ", max=" + max + ", description=" + description + ", factor=" + factor + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
	}

	/**
	 * Этот класс описывает значение группировки с диапозонами.
	 *
	 */
	public static class RangeGroupValue extends Number implements Serializable, Comparable {
		private static final long serialVersionUID = 1L;
		/**
		 * Starts as NaN with the description Undefined; the range constructors replace it with the
		 * range index.
		 */
		double numValue_ = DEFAULT_VALUE;
		String description_ = UNDEFINED_VALUE;
		double factor_ = Double.NaN;

		public RangeGroupValue() {
		}

		public RangeGroupValue(RangeDescription descr) {
			this(descr.getIndex(), descr.getDescription(), descr.getFactor());
		}

		public RangeGroupValue(int index, String description, double factor) {
			numValue_ = index;
			description_ = description;
			factor_ = factor;
		}

		@Override
		public int compareTo(Object other) {
			int result = 0;
			if (other == null) {
				result = 1;
			} else {
				if (this == other) {
					result = 0;
				} else {
					if (other instanceof RangeGroupValue) {
						// Compares raw bit patterns as longs, which matches equals; for
						// non-negative indices this follows numeric order, and the canonical NaN
						// of the default value has larger bits than any non-negative finite
						// number, so Undefined sorts after every such index.
						long thisVal = Double.doubleToLongBits(this.numValue_);
						long anotherVal = Double.doubleToLongBits(((RangeGroupValue) other).numValue_);
						result = (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1)); // Three-way comparison for
																								// long values
					} else {
						// Any other type sorts before this one.
						result = 1;
					}
				}
			}
			return result;
		}

		/**
		 * Equality compares the raw bits of the number, and hashCode uses the same bits.
		 */
		@Override
		public boolean equals(Object other) {
			boolean result = false;
			if (other == null) {
				result = false;
			} else {
				if (this == other) {
					result = true;
				} else {
					if (other instanceof RangeGroupValue) {
						result = (Double.doubleToLongBits(this.numValue_) == Double.doubleToLongBits(((RangeGroupValue) other).numValue_));
					} else {
						result = false;
					}
				}
			}
			return result;
		}

		@Override
		public int hashCode() {
			// Double.hashCode is built from the same doubleToLongBits value that equals compares,
			// so equal group values hash alike.
			return Double.hashCode(numValue_);
		}

		@Override
		public String toString() {
			return description_;
		}

		/**
		 * @return Фактор разброса значения в диапазоне. Значение находится в
		 *         диапазоне от 0 до 1, 0 - означает минимальное значение, 1 -
		 *         максимальное.
		 */
		public double getFactor() {
			return factor_;
		}

		@Override
		public double doubleValue() {
			return numValue_;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Number#floatValue()
		 */
		@Override
		public float floatValue() {
			// Goes through intValue, so fractions are dropped, and the NaN default gives 0.
			return (float) intValue();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Number#intValue()
		 */
		@Override
		public int intValue() {
			return (int) doubleValue();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Number#longValue()
		 */
		@Override
		public long longValue() {
			return (long) intValue();
		}
	}

	protected RPTRangeGrouperHelper(String rangeSettingsKeyFieldId, IFieldMetaData fieldMetaData) {
		this.rangeSettingsKeyFieldId = rangeSettingsKeyFieldId;
		this.fieldMetaData = fieldMetaData;
	}

	public IFieldMetaData getFieldMetaData() {
		return fieldMetaData;
	}

	public String getRangeSettingsKeyFieldId() {
		return rangeSettingsKeyFieldId;
	}

	/**
	 * Each RangeList element names one or more comma-separated route keys in keyFieldValueList,
	 * and every Range child is added under each of those keys as one shared RangeDescription
	 * object. A missing minValue becomes -Double.MAX_VALUE, a missing maxValue Double.MAX_VALUE, a
	 * missing index 0 and a missing description the empty string.
	 */
	protected void initialize(String rangeSettingsPath) {
		// The map is replaced, not cleared, so a second call drops all routes loaded before.
		rangeDescriptions_ = new HashMap<String, TreeSet<RangeDescription>>();
		XMLData data = new XMLData(rangeSettingsPath);
		// Only writes a log entry, so loading goes on with whatever the data holds.
		reportMissingRangeSettings(rangeSettingsPath, data);

		ISizedIterator i = data.getDocumentPartsByTagName(RANGE_LIST_ELEMENT);
		while (i.hasNext()) {
			XMLData v = (XMLData) i.next();
			String keyValuesSet = v.getAttributeStringValue(KEY_FIELD_VALUE_ATTR, DEFAULT_ROUTE_VALUE);
			String[] keyValuesList = UtilityFunctions.getTokens(keyValuesSet, ",", true); //$NON-NLS-1$
			ISizedIterator j = v.getDocumentPartsByTagName(RANGE_ELEMENT);
			// Lowest and highest index in this list, used to scale the factors; they keep their
			// start values when the list has no Range children.
			int maxIndex = Integer.MIN_VALUE;
			int minIndex = Integer.MAX_VALUE;
			while (j.hasNext()) {
				RangeDescription d;
				XMLData rng = (XMLData) j.next();
				String description = rng.getAttributeStringValue(DESCRIPTION_ATTR, ""); //$NON-NLS-1$
				int index = rng.getAttributeIntValue(INDEX_ATTR, 0);
				double min = rng.getAttributeDoubleValue(MIN_VALUE_ATTR, -Double.MAX_VALUE);
				double max = rng.getAttributeDoubleValue(MAX_VALUE_ATTR, Double.MAX_VALUE);
				d = new RangeDescription(min, max, description, index);
				minIndex = Math.min(minIndex, index);
				maxIndex = Math.max(maxIndex, index);
				for (int k = 0; k < keyValuesList.length; k++) {
					TreeSet<RangeDescription> vals = rangeDescriptions_.get(keyValuesList[k]);
					if (vals == null) {
						vals = new TreeSet<RangeDescription>();
						rangeDescriptions_.put(keyValuesList[k], vals);
					}
					vals.add(d);
				}
			}
			// Skipped for a list with no ranges, whose bounds were never set. Otherwise every
			// range now held under each key of this list gets its factor from this list's index
			// bounds; indexes 2, 3 and 4 give 0, 0.5 and 1.
			if (maxIndex != Integer.MIN_VALUE) {
				for (int k = 0; k < keyValuesList.length; k++) {
					TreeSet<RangeDescription> vals = rangeDescriptions_.get(keyValuesList[k]);
					for (Iterator<RangeDescription> rgs = vals.iterator(); rgs.hasNext();) {
						RangeDescription descr = rgs.next();
						descr.setFactor(computeFactor(maxIndex, minIndex, descr.getIndex()));
					}
				}
			}
		}
	}

	/**
	 * Вычисляет фактор разброса для заданного $index$ диапазона значений.
	 *
	 * @param maxIndex
	 *          - максимальный индекс диапазона.
	 * @param minIndex
	 *          - минимальный индекс диапазона.
	 * @param index
	 *          - диапазона.
	 * @return
	 */
	private double computeFactor(int maxIndex, int minIndex, int index) {
		// Linear position of the index between the bounds: minIndex 1, maxIndex 5 and index 3 give
		// 2/4 = 0.5. With a single index the division is 0/0 and the factor is NaN.
		return (double) (index - minIndex) / (maxIndex - minIndex);
	}

	/**
	 * Puts every range of the set under the default route only, numbering them 1 to n in set
	 * order; a set of three ranges gets factors 0, 0.5 and 1.
	 */
	private void loadRangeSet(RangeSet rangeSet) {
		rangeDescriptions_ = new HashMap<String, TreeSet<RangeDescription>>();
		TreeSet<RangeDescription> rgs = new TreeSet<RangeDescription>();

		int minIndex = 1;
		int maxIndex = rangeSet.getRangeCount();
		for (int i = 0; i < rangeSet.getRangeCount(); i++) {
			int index = i + 1;
			Range range = rangeSet.getRangeAt(i);
			RangeDescription descr = new RangeDescription(range.getMin(), range.getMax(), range.getDescription(), index);
			descr.setFactor(computeFactor(maxIndex, minIndex, index));
			rgs.add(descr);
		}
		rangeDescriptions_.put(DEFAULT_ROUTE_VALUE, rgs);
	}

	public boolean haveRangesConfiguration() {
		return rangeDescriptions_ != null;
	}

	/**
	 * A NaN value, or one outside every range of the chosen route, yields the shared
	 * DEFAULT_GROUP_VALUE, never null. With ranges index 1 [0,10] and index 2 [10,20], 10 maps to
	 * index 1 and 25 to Undefined.
	 */
	public RangeGroupValue getRangeGroupValue(double fieldValue, IRPTRecord record) {
		RangeGroupValue result = null;
		if (!Double.isNaN(fieldValue)) {
			String keyFieldValue = resolveKeyFieldValue(record);
			RangeDescription descr = findRangeDescription(keyFieldValue, fieldValue);
			result = (descr != null ? new RangeGroupValue(descr) : null);
		}
		if (result == null) {
			result = DEFAULT_GROUP_VALUE;
		}
		return result;
	}

	/**
	 * Adds one valid value per default-route range, keyed by its index for numeric field types and
	 * by its description otherwise. It then adds an Undefined entry keyed by Integer.MAX_VALUE for
	 * int types, by NaN for double types and by the word Undefined for string types. Ranges must
	 * already be loaded, since rangeDescriptions_ is read without a null check.
	 */
	public void fillValidValues(IEditableFieldMetaData metaData) {
		TreeSet<RangeDescription> defaultVals = rangeDescriptions_.get(RPTRangeGrouperHelper.DEFAULT_ROUTE_VALUE);
		if (defaultVals != null) {
			for (RangeDescription descr : defaultVals) {
				if (Value.isTypeNumeric(metaData.getType())) {
					metaData.addValueInfo(String.valueOf(descr.getIndex()), descr.getDescription());
				} else {
					metaData.addValueInfo(descr.getDescription(), descr.getDescription());
				}
			}
		}
		if (Value.isTypeRepresentedAsInt(metaData.getType())) {
			metaData.addValueInfo(String.valueOf(Integer.MAX_VALUE), RPTRangeGrouperHelper.UNDEFINED_VALUE);
		} else if (Value.isTypeRepresentedAsDouble(metaData.getType())) {
			metaData.addValueInfo(String.valueOf(RPTRangeGrouperHelper.DEFAULT_VALUE), RPTRangeGrouperHelper.UNDEFINED_VALUE);
		} else if (Value.isTypeRepresentedAsString(metaData.getType())) {
			metaData.addValueInfo(RPTRangeGrouperHelper.UNDEFINED_VALUE, RPTRangeGrouperHelper.UNDEFINED_VALUE);
		}
	}

	/**
	 * Returns null when the record has no such field or its numeric value is NaN. Numeric keys
	 * lose their fraction, so 42.7 becomes "42" and matches a keyFieldValueList entry written as
	 * 42.
	 */
	private String resolveKeyFieldValue(IRPTRecord record) {
		String stringKeyFieldId = getRangeSettingsKeyFieldId();
		String keyFieldValue = null;
		int keyIndex = record.getRecordContext().getFieldIndex(stringKeyFieldId);
		if (keyIndex >= 0) {
			if (record.getRecordContext().isFieldNumericAt(keyIndex)) {
				double keyVal = record.getNumericFieldValueAt(keyIndex);
				keyFieldValue = (!Double.isNaN(keyVal) ? Long.toString((long) keyVal) : null);
			} else {
				keyFieldValue = record.getStringFieldValueAt(keyIndex);
			}

		}
		return keyFieldValue;
	}

	public Set<String> getRouteValues() {
		// Returns the map's live key view, not a copy.
		return this.rangeDescriptions_.keySet();
	}

	/**
	 * Builds plain Range objects in index order; indexes and factors are not carried over, and an
	 * unknown route gives null.
	 */
	public RangeSet getRangeDescriptions(String route) {
		TreeSet<RangeDescription> descr = rangeDescriptions_.get(route);
		if (descr == null) {
			return null;
		}
		List<Range> ranges = new ArrayList<Range>(descr.size());
		for (RangeDescription rd : descr) {
			ranges.add(new Range(rd.min, rd.max, rd.getDescription()));
		}
		return new RangeSet(ranges.toArray(new Range[0]));
	}

	public RangeSet getDefaultRangeDescriptions() {
		return getRangeDescriptions(RPTRangeGrouperHelper.DEFAULT_ROUTE_VALUE);
	}

	/**
	 * A null key means the default route, and a key with no ranges of its own also falls back to
	 * it. The first range in index order that holds the value wins; the result is null when
	 * nothing matches or no ranges are loaded.
	 */
	private RangeDescription findRangeDescription(String keyFieldValue, double fieldValue) {
		RangeDescription result = null;
		if (rangeDescriptions_ != null) {
			keyFieldValue = (keyFieldValue == null ? DEFAULT_ROUTE_VALUE : keyFieldValue);
			TreeSet<RangeDescription> vals = rangeDescriptions_.get(keyFieldValue);
			if (vals == null) {
				vals = rangeDescriptions_.get(DEFAULT_ROUTE_VALUE);
			}
			if (vals != null) {
				for (RangeDescription descr : vals) {
					if (descr.inRange(fieldValue)) {
						result = descr;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * With a null path no ranges are read, so haveRangesConfiguration is false and every value
	 * groups as Undefined.
	 */
	public static RPTRangeGrouperHelper load(String rangeSettingsKeyFieldId, String rangeSettingsPath, IFieldMetaData mmd) {
		RPTRangeGrouperHelper result = new RPTRangeGrouperHelper(rangeSettingsKeyFieldId, mmd);
		if (rangeSettingsPath != null) {
			result.initialize(rangeSettingsPath);
		}
		return result;
	}

	/**
	 * Writes the routes in the layout that initialize reads, with routes sorted by key for a
	 * stable order and each route's ranges in index order.
	 */
	public static void save(String rangeSettingsPath, RPTRangeGrouperHelper helper) {
		XMLData rangeXMLData = new XMLData();
		Element rangeGrouperSettingsElement = rangeXMLData.createNewElement(RANGE_GROUPER_SETTINGS_ELEMENT);

		Set<String> routeValues = helper.getRouteValues();
		List<String> routeValuesList = new ArrayList<String>(routeValues);
		Collections.sort(routeValuesList);

		// Reused for every range, so each bound is formatted as the field's own type.
		Value minValue = new Value(helper.fieldMetaData.getType());
		Value maxValue = new Value(helper.fieldMetaData.getType());
		for (String routeValue : routeValuesList) {
			TreeSet<RangeDescription> descrs = helper.rangeDescriptions_.get(routeValue);

			Element rangeList = rangeXMLData.createNewElement(RANGE_LIST_ELEMENT);
			// The default route is written with no keyFieldValueList, so loading maps it back to
			// DEFAULT_ROUTE_VALUE.
			if (!DEFAULT_ROUTE_VALUE.equals(routeValue)) {
				XMLData.setAttributeValueImpl(rangeList, KEY_FIELD_VALUE_ATTR, routeValue);
			}
			for (RangeDescription descr : descrs) {
				Element rangeDescription = rangeXMLData.createNewElement(RANGE_ELEMENT);
				minValue.setValue(descr.min);
				maxValue.setValue(descr.max);
				XMLData.setAttributeValueImpl(rangeDescription, INDEX_ATTR, Integer.toString(descr.getIndex()));
				// Open bounds are left out, and initialize then reads them back as
				// -Double.MAX_VALUE or Double.MAX_VALUE.
				if (!Range.isOpenMinimumRange(descr.min)) {
					XMLData.setAttributeValueImpl(rangeDescription, MIN_VALUE_ATTR, minValue.stringValue());
				}
				if (!Range.isOpenMaximumRange(descr.max)) {
					XMLData.setAttributeValueImpl(rangeDescription, MAX_VALUE_ATTR, maxValue.stringValue());
				}
				XMLData.setAttributeValueImpl(rangeDescription, DESCRIPTION_ATTR, descr.getDescription());
				rangeList.appendChild(rangeDescription);
			}
			rangeGrouperSettingsElement.appendChild(rangeList);
		}

		rangeXMLData.setDocumentRoot(rangeGrouperSettingsElement);
		rangeXMLData.save(rangeSettingsPath);
	}

	/**
	 * A null key skips the range set and returns a helper with no ranges; otherwise all ranges go
	 * under the default route.
	 */
	public static RPTRangeGrouperHelper createRangeGrouperHelper(String rangeSettingsKey, IFieldMetaData mmd, RangeSet rangeSet) {
		RPTRangeGrouperHelper result = new RPTRangeGrouperHelper(rangeSettingsKey, mmd);

		if (rangeSettingsKey == null) {
			return result;
		}

		result.loadRangeSet(rangeSet);
		return result;
	}

	private void reportMissingRangeSettings(String rangeSettingsPath, XMLData data) {
		// Logs only when the parsed data has a dummy root and ResourceLoader does not report the
		// resource as existing; a lookup error counts as missing. Nothing is thrown, so the caller
		// goes on with empty settings.
		if (data.isDummyRoot()) {

			boolean rangeSettingsExistFlag = false;
			try {
				rangeSettingsExistFlag = ResourceLoader.doesResourceExist(rangeSettingsPath);
			} catch (ResourceLoaderException ex) {
				rangeSettingsExistFlag = false;
			}
			if (!rangeSettingsExistFlag) {
				Object fieldID = null == fieldMetaData ? null : (null == fieldMetaData.getIdentifier() ? null : fieldMetaData.getIdentifier());
				GlobalSystem.getLogFacility()
						.error()
						.write(
								"Failed to load range settings from '" + rangeSettingsPath + "'" + (null == fieldID ? "" : " for field '" + fieldID + "'")
										+ ". Empty range settings will be used.");
			}

		}
	}
}
