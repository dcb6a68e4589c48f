/*
 * Flattens an array of ID-keyed field containers into five parallel message arrays and rebuilds
 * the array on decode. serialize writes a counts array with two slots per container (numeric
 * count, then string count) and appends each container's names and values to shared flat arrays.
 * processTag stores those arrays in fields as their tags arrive, and deserialize walks counts to
 * slice the flat arrays back into containers. initialize must run first to fix the tags, and
 * decoding one message runs prepare, then processTag for each field, then deserialize.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.FieldsContainerById;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.LongArrayList;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * @see FieldsContainerSerializer
 */
public class FieldsContainerByIdArraySerializer implements IFastServiceParameterSerializer<FieldsContainerById[]> {
	/**
	 * Element class taken from the array type, so deserialize creates arrays and instances of
	 * exactly the requested subclass.
	 */
	private Class<FieldsContainerById> componentType;
    private int numericNamesTag;
    private int numericValuesTag;
    private int stringNamesTag;
    private int stringValuesTag;
    private int countsTag;
    private String[] numericNames;
    private double[] numericValues;
    private String[] stringNames;
    private String[] stringValues;
    private long[] counts;

    @Override
    public void initialize(Class<FieldsContainerById[]> containerType, IFastServiceTagProvider provider) {
        componentType = (Class<FieldsContainerById>) containerType.getComponentType();
        numericNamesTag = provider.getTag("NumericNames", FastFieldType.UNICODE_ARRAY);
        numericValuesTag = provider.getTag("NumericValues", FastFieldType.DOUBLE_ARRAY);
        stringNamesTag = provider.getTag("StringNames", FastFieldType.UNICODE_ARRAY);
        stringValuesTag = provider.getTag("StringValues", FastFieldType.UNICODE_ARRAY);
        countsTag = provider.getTag("Counts", FastFieldType.SIGNED_ARRAY);
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull FieldsContainerById[] fieldsContainers) {
        List<String> numericNameList = new ArrayList<>();
        DoubleArrayList numericValueList = new DoubleArrayList();
        List<String> stringNameList = new ArrayList<>();
        List<String> stringValueList = new ArrayList<>();
        // Sized for the two count slots each container contributes.
        LongArrayList longArrayList = new LongArrayList(fieldsContainers.length * 2);

        for (FieldsContainerById container : fieldsContainers) {
            // A null element is written as -1 in both count slots and adds nothing to the flat
            // arrays; for example [A, null], with A holding 2 numeric fields and 1 string field,
            // gives counts [2, 1, -1, -1].
            if (container == null) {
                longArrayList.add(-1L);
                longArrayList.add(-1L);
                continue;
            }

            // Each count must equal the number of names and values appended next, since
            // deserialize takes exactly that many flat entries for this container.
            longArrayList.add(container.getNumericFieldCount());

            numericNameList.addAll(container.getNumericFieldIds());
            numericValueList.addAll(container.getNumericFieldValues().toArray());

            longArrayList.add(container.getStringFieldCount());
            stringNameList.addAll(container.getStringFieldIds());
            stringValueList.addAll(container.getStringFieldValues());
        }

        final IFastMessageExtension ext = (IFastMessageExtension) message;
        ext.setArrayValueByFieldTag(countsTag, longArrayList.toArray());
        ext.setArrayValueByFieldTag(numericNamesTag, numericNameList.toArray(new String[numericNameList.size()]));
        ext.setArrayValueByFieldTag(numericValuesTag, numericValueList.toArray());
        ext.setArrayValueByFieldTag(stringNamesTag, stringNameList.toArray(new String[stringNameList.size()]));
        ext.setArrayValueByFieldTag(stringValuesTag, stringValueList.toArray(new String[stringValueList.size()]));
    }

    @Override
    public void prepare() {
        counts = null;
        numericValues = null;
        stringNames = null;
        stringValues = null;
        stringValues = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int pos, int tag) {
        if (tag == countsTag) {
            counts = ((IFastMessageExtension)message).getLongArrayValueAt(pos);
            return true;
        }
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
    public FieldsContainerById[] deserialize() {
        // Without a counts array there is nothing to size the result from, so the value is treated
        // as absent.
        if (counts == null) {
            return null;
        }

        // Two count slots per container: counts of length 6 yields an array of 3 elements.
        FieldsContainerById[] fieldsContainers = (FieldsContainerById[])Array.newInstance(componentType, counts.length/2);
        try {
            // Running cursors into the flat numeric and string arrays; they only move forward, so
            // containers are read back in the order they were written.
            int numericRef = 0;
            int stringRef = 0;
            for (int i = 0; i < fieldsContainers.length; ++ i) {
                long numericCount = counts[i*2];
                long stringCount = counts[i*2+1];

                // A negative count marks a null element, which stays null in the result and
                // consumes no flat entries.
                if (numericCount < 0 || stringCount < 0) {
                    continue;
                }

                FieldsContainerById container = componentType.newInstance();
                fieldsContainers[i] = container;

                for (int j = 0; j < numericCount; ++ j) {
                    // The name is read at numericRef before the post-increment in the value index
                    // moves it on, so name and value come from the same position.
                    container.add(numericNames[numericRef], numericValues[numericRef ++]);
                }
                for (int j = 0; j < stringCount; ++ j) {
                    container.add(stringNames[stringRef], stringValues[stringRef ++]);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failed reflective instantiation or an index past the end of
            // a flat array, is logged, and the array filled so far is still returned.
            GlobalSystem.getLogFacility().error().write(e);
        }

        // Calling prepare sets counts back to null, so the next message's presence check starts
        // fresh.
        prepare();
        return fieldsContainers;
    }
}
