/*
 * Packs an array of FieldsContainer objects into five flat message arrays: numeric names, numeric
 * values, string names, string values, and a counts array giving each container's share. Writing
 * walks the containers in order and appends each one's fields. Reading walks counts in pairs and
 * consumes the flat arrays with running offsets, so the order across all five arrays is the only
 * thing that links each field back to its container.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.LongArrayList;
import com.zalrizo.util.map.ObjectToDoubleHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class FieldsContainerArraySerializer implements IFastServiceParameterSerializer<FieldsContainer[]> {
	private static final String numericNamesKey = "NumericNames";
	private static final String numericValuesKey = "NumericValues";
	private static final String stringNamesKey = "StringNames";
	private static final String stringValuesKey = "StringValues";
	private static final String countsKey = "Counts";

	private int numericNamesTag;
	private int numericValuesTag;
	private int stringNamesTag;
	private int stringValuesTag;
	private int countsTag;

	private String[] numericNames;
	private double[] numericValues;
	private String[] stringNames;
	private String[] stringValues;
	private long[] counts; // numeric and string field counts per container, in pairs; -1 marks a null container

	public void initialize(Class<FieldsContainer[]> parameterType, IFastServiceTagProvider tagProvider) {
		numericNamesTag = tagProvider.getTag(numericNamesKey, FastFieldType.ASCII_ARRAY);
		numericValuesTag = tagProvider.getTag(numericValuesKey, FastFieldType.DOUBLE_ARRAY);
		stringNamesTag = tagProvider.getTag(stringNamesKey, FastFieldType.ASCII_ARRAY);
		stringValuesTag = tagProvider.getTag(stringValuesKey, FastFieldType.UNICODE_ARRAY);
		countsTag = tagProvider.getTag(countsKey, FastFieldType.UNSIGNED_ARRAY);
	}

	public void serialize(IFastMessage message, @Nonnull FieldsContainer[] containers) {
		List<String> nNames = new ArrayList<String>();
		DoubleArrayList nValues = new DoubleArrayList();
		List<String> sNames = new ArrayList<String>();
		List<String> sValues = new ArrayList<String>();
		// There are two counts per container, numeric then string, so the list is sized for
		// exactly that.
		LongArrayList counts = new LongArrayList(containers.length * 2);
		for (FieldsContainer container : containers) {
			if (container == null) {
				// A null container is written as the pair -1, -1 and adds nothing to the name and
				// value arrays.
				counts.add(-1);
				counts.add(-1);
			} else {
				int count = 0;
				for (Iterator<?> iter = container.getNumericFields(); iter.hasNext();) {
					ObjectToDoubleHashMap.Entry e = (ObjectToDoubleHashMap.Entry) iter.next();
					double val = e.getValue();
					// NaN numeric values are left out and not counted, so such a field is missing
					// after the round trip.
					if (!Double.isNaN(val)) {
						nNames.add(String.valueOf(e.getKey()));
						nValues.add(val);
						count++;
					}
				}
				counts.add(count);
				count = 0;
				for (Iterator<?> iter = container.getStringFields(); iter.hasNext();) {
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) iter.next();
					String val = (String) e.getValue();
					// Likewise, null string values are skipped and not counted.
					if (val != null) {
						sNames.add(String.valueOf(e.getKey()));
						sValues.add(val);
						count++;
					}
				}
				counts.add(count);
			}
		}

		IFastMessageExtension messageE = (IFastMessageExtension) message;
		messageE.setArrayValueByFieldTag(numericNamesTag, nNames.toArray(new String[nNames.size()]));
		messageE.setArrayValueByFieldTag(numericValuesTag, nValues.toArray());
		messageE.setArrayValueByFieldTag(stringNamesTag, sNames.toArray(new String[sNames.size()]));
		messageE.setArrayValueByFieldTag(stringValuesTag, sValues.toArray(new String[sValues.size()]));
		messageE.setArrayValueByFieldTag(countsTag, counts.toArray());
	}

	public void prepare() {
		numericNames = null;
		numericValues = null;
		stringNames = null;
		stringValues = null;
		counts = null;
	}

	public boolean processTag(IFastMessage message, int index, int tag) {
		if (tag == numericNamesTag) {
			numericNames = ((IFastMessageExtension) message).getStringArrayValueAt(index);
			return true;
		} else if (tag == numericValuesTag) {
			numericValues = ((IFastMessageExtension) message).getDoubleArrayValueAt(index);
			return true;
		} else if (tag == stringNamesTag) {
			stringNames = ((IFastMessageExtension) message).getStringArrayValueAt(index);
			return true;
		} else if (tag == stringValuesTag) {
			stringValues = ((IFastMessageExtension) message).getStringArrayValueAt(index);
			return true;
		} else if (tag == countsTag) {
			counts = ((IFastMessageExtension) message).getLongArrayValueAt(index);
			return true;
		}
		return false;
	}

	public FieldsContainer[] deserialize() {
		// A missing numeric values array is taken to mean the whole parameter was absent, so the
		// result is null.
		if (numericValues == null)
			return null;
		// For example, counts [2, 1, -1, -1, 0, 1] gives three containers: the first takes numeric
		// entries 0 and 1 and string entry 0, the second stays null, and the third takes string
		// entry 1.
		FieldsContainer[] containers = new FieldsContainer[counts.length / 2];
		int nOffset = 0;
		int sOffset = 0;
		for (int i = 0; i < containers.length; i++) {
			long nCount = counts[i * 2];
			long sCount = counts[i * 2 + 1];
			if (nCount < 0 || sCount < 0)
				continue;
			FieldsContainer container = new FieldsContainer();
			containers[i] = container;
			for (int j = 0; j < nCount; j++)
				container.setFieldValue(numericNames[nOffset], numericValues[nOffset++]);
			for (int j = 0; j < sCount; j++)
				container.setFieldValue(stringNames[sOffset], stringValues[sOffset++]);
		}
		// The buffers are cleared after building, so the same decoded arrays cannot feed a second
		// deserialize.
		prepare();
		return containers;
	}

}
