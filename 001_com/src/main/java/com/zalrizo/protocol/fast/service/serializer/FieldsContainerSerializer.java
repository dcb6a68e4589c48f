/*
 * Encodes a name-keyed field container as four parallel arrays (numeric names and values, string
 * names and values) and rebuilds it on decode. serialize walks the container's numeric and string
 * entries, drops empty ones and turns each key into a string. processTag stores arrays by tag,
 * deserialize checks that names and values line up before filling a new container, and prepare
 * clears the stored arrays.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.map.ObjectToDoubleHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class FieldsContainerSerializer implements IFastServiceParameterSerializer<FieldsContainer> {
    private int numericNamesTag;
    private int numericValuesTag;
    private int stringNamesTag;
    private int stringValuesTag;
    private String[] numericNames;
    private double[] numericValues;
    private String[] stringNames;
    private String[] stringValues;

    /**
     * Names under which initialize asks the provider for each field's tag.
     */
    private static final String NUMERIC_NAMES_KEY = "NumericNames";
    private static final String NUMERIC_VALUES_KEY = "NumericValues";
    private static final String STRING_NAMES_KEY = "StringNames";
    private static final String STRING_VALUES_KEY = "StringValues";

    @Override
    public void initialize(Class<FieldsContainer> containerType, IFastServiceTagProvider provider) {
        // Names use the ASCII array type, while string values use the Unicode array type.
        numericNamesTag = provider.getTag(NUMERIC_NAMES_KEY, FastFieldType.ASCII_ARRAY);
        numericValuesTag = provider.getTag(NUMERIC_VALUES_KEY, FastFieldType.DOUBLE_ARRAY);
        stringNamesTag = provider.getTag(STRING_NAMES_KEY, FastFieldType.ASCII_ARRAY);
        stringValuesTag = provider.getTag(STRING_VALUES_KEY, FastFieldType.UNICODE_ARRAY);
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull FieldsContainer fieldsContainer) {
        List<String> numericNameList = new ArrayList<String>();
        DoubleArrayList numericValueList = new DoubleArrayList();
        List<String> stringNameList = new ArrayList<String>();
        List<String> stringValueList = new ArrayList<String>();

        Iterator<ObjectToDoubleHashMap.Entry<Object>> numericIter = fieldsContainer.getNumericFields();
        while (numericIter.hasNext()) {
            ObjectToDoubleHashMap.Entry entry = numericIter.next();
            double value = entry.getValue();
            // NaN values are skipped, so such fields are not sent and are absent after decode;
            // names and values stay equal in length.
            if (Double.isNaN(value)) {
                continue;
            }
            // Keys of any type are sent as String.valueOf(key), so after decode every key is a
            // String; an Integer key 7 comes back as "7".
            numericNameList.add(String.valueOf(entry.getKey()));
            numericValueList.add(value);
        }

        Iterator<Map.Entry<Object, String>> stringIter = fieldsContainer.getStringFields();
        while (stringIter.hasNext()) {
            Map.Entry<Object, String> entry = stringIter.next();
            String value = entry.getValue();
            // Null string values are skipped in the same way, which keeps string names and values
            // the same length.
            if (value == null) {
                continue;
            }
            stringNameList.add(String.valueOf(entry.getKey()));
            stringValueList.add(value);
        }

        final IFastMessageExtension ext = (IFastMessageExtension) message;
        ext.setArrayValueByFieldTag(numericNamesTag, numericNameList.toArray(new String[numericNameList.size()]));
        ext.setArrayValueByFieldTag(numericValuesTag, numericValueList.toArray());
        ext.setArrayValueByFieldTag(stringNamesTag, stringNameList.toArray(new String[stringNameList.size()]));
        ext.setArrayValueByFieldTag(stringValuesTag, stringValueList.toArray(new String[stringValueList.size()]));
    }

    @Override
    public void prepare() {
        numericNames = null;
        numericValues = null;
        stringNames = null;
        stringValues = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int pos, int tag) {
        if (tag == numericNamesTag) {
            numericNames = ((IFastMessageExtension)message).getStringArrayValueAt(pos);
            return true;
        }
        if (tag == numericValuesTag) {
            numericValues = ((IFastMessageExtension)message).getDoubleArrayValueAt(pos);
            return true;
        }
        if (tag == stringNamesTag) {
            stringNames = ((IFastMessageExtension)message).getStringArrayValueAt(pos);
            return true;
        }
        if (tag == stringValuesTag) {
            stringValues = ((IFastMessageExtension)message).getStringArrayValueAt(pos);
            return true;
        }
        return false;
    }

    @Override
    public FieldsContainer deserialize() {
        // Presence rests on the numeric names array: if it was not received since prepare, null is
        // returned.
        if (numericNames == null) {
            return null;
        }
        final int nCount = numericNames.length;
        // Names and values are paired by index, so unequal lengths are rejected with an exception
        // rather than building a partial container; 3 names with 2 values throws.
        if (numericValues.length != nCount) {
            throw new IllegalArgumentException("numNames.size(){" + nCount + "} != numValues.size(){" + numericValues.length + "}");
        }
        // The string names array must also have been received here, since its length is read
        // directly.
        final int sCount = stringNames.length;
        if (stringValues.length != sCount) {
            throw new IllegalArgumentException("strNames.size(){" + sCount + "} != strValues.size(){" + stringValues.length + "}");
        }

        FieldsContainer fields = new FieldsContainer();

        for (int i = 0; i < nCount; ++ i) {
            fields.setFieldValue(numericNames[i], numericValues[i]);
        }

        for (int i = 0; i < sCount; ++ i) {
            fields.setFieldValue(stringNames[i], stringValues[i]);
        }

        // Clears the stored arrays so the next message starts from null.
        prepare();
        return fields;
    }
}
