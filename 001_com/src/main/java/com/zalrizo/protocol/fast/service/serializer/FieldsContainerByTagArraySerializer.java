/*
 * Flattens an array of tag-keyed field containers into a counts array plus flat tag and value
 * arrays, and slices them back into containers on decode. Each container adds two count slots,
 * numeric then string, and appends its int tags (widened to long for the signed array type) and
 * its values; a null element becomes -1, -1. processTag keeps each received array in a field,
 * deserialize consumes them with two running cursors in container order, and prepare clears them
 * for the next message.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.FieldsContainerByTag;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.LongArrayList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class FieldsContainerByTagArraySerializer implements IFastServiceParameterSerializer<FieldsContainerByTag[]> {
    /**
     * Tags obtained from the provider in initialize; processTag matches incoming tags against
     * them.
     */
    private int numericTagsTag;
    private int numericValuesTag;
    private int stringTagsTag;
    private int stringValuesTag;
    private int countsTag;
    private long[] numericTags;
    private double[] numericValues;
    private long[] stringTags;
    private String[] stringValues;
    private long[] counts;

    @Override
    public void initialize(Class<FieldsContainerByTag[]> containerArrayType, IFastServiceTagProvider provider) {
        numericTagsTag = provider.getTag("NumericTags", FastFieldType.SIGNED_ARRAY);
        numericValuesTag = provider.getTag("NumericValues", FastFieldType.DOUBLE_ARRAY);
        stringTagsTag = provider.getTag("StringTags", FastFieldType.SIGNED_ARRAY);
        stringValuesTag = provider.getTag("StringValues", FastFieldType.UNICODE_ARRAY);
        countsTag = provider.getTag("Counts", FastFieldType.SIGNED_ARRAY);
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull FieldsContainerByTag[] fieldsContainerArray) {
        LongArrayList numericTagList = new LongArrayList();
        DoubleArrayList numericValueList = new DoubleArrayList();

        LongArrayList stringTagList = new LongArrayList();
        List<String> stringValueList = new ArrayList<String>();

        // Two slots per container: numeric count, then string count.
        LongArrayList longArrayList = new LongArrayList(fieldsContainerArray.length * 2);
        for (FieldsContainerByTag fieldsContainer : fieldsContainerArray) {
            // A null element gets -1 in both slots and appends nothing, so the flat arrays hold
            // only entries of non-null containers.
            if (fieldsContainer == null) {
                longArrayList.add(-1L);
                longArrayList.add(-1L);
                continue;
            }
            
            // For containers [A, B] where A has numeric tags 5 and 9 and B has tag 7, numericTags
            // becomes [5, 9, 7] and counts holds 2 and then 1 in the numeric slots.
            longArrayList.add(fieldsContainer.getNumericFieldCount());
            appendTags(numericTagList, fieldsContainer.getNumericFieldTags());
            numericValueList.addAll(fieldsContainer.getNumericFieldValues().toArray());

            longArrayList.add(fieldsContainer.getStringFieldCount());
            appendTags(stringTagList, fieldsContainer.getStringFieldTags());
            stringValueList.addAll(fieldsContainer.getStringFieldValues());
        }

        final IFastMessageExtension ext = (IFastMessageExtension) message;
        ext.setArrayValueByFieldTag(countsTag, longArrayList.toArray());
        ext.setArrayValueByFieldTag(numericTagsTag, numericTagList.toArray());
        ext.setArrayValueByFieldTag(numericValuesTag, numericValueList.toArray());
        ext.setArrayValueByFieldTag(stringTagsTag, stringTagList.toArray());
        ext.setArrayValueByFieldTag(stringValuesTag, stringValueList.toArray(new String[stringValueList.size()]));
    }

    /**
     * Copies each int tag into the long list, since the tag fields are sent as signed (long)
     * arrays.
     */
    private static void appendTags(LongArrayList result, IntArrayList tags) {
        for (IIntIterator iter = tags.iterator(); iter.hasNext(); ) {
            result.add(iter.next());
        }
    }

    @Override
    public void prepare() {
        counts = null;
        numericTags = null;
        numericValues = null;
        stringTags = null;
        stringValues = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int pos, int tag) {
        if (tag == countsTag) {
            counts = ((IFastMessageExtension)message).getLongArrayValueAt(pos);
            return true;
        }
        if (tag == numericTagsTag) {
            numericTags = ((IFastMessageExtension)message).getLongArrayValueAt(pos);
            return true;
        }
        if (tag == numericValuesTag) {
            numericValues = ((IFastMessageExtension)message).getDoubleArrayValueAt(pos);
            return true;
        }
        if (tag == stringTagsTag) {
            stringTags = ((IFastMessageExtension)message).getLongArrayValueAt(pos);
            return true;
        }
        if (tag == stringValuesTag) {
            stringValues = ((IFastMessageExtension)message).getStringArrayValueAt(pos);
            return true;
        }
        return false;
    }

    @Override
    public FieldsContainerByTag[] deserialize() {
        // No counts array received since prepare means no value, so null is returned.
        if (counts == null) {
            return null;
        }


        // counts.length/2 elements: counts [2, 0, -1, -1] gives 2 elements, the second left null.
        FieldsContainerByTag[] fieldsContainerArray = new FieldsContainerByTag[counts.length/2];

        int numericRef = 0;
        int stringRef = 0;
        for (int i = 0; i < fieldsContainerArray.length; ++ i) {
            long numericCount = counts[i*2];
            long stringCount = counts[i*2+1];

            // Either count negative marks a null element; its slots consume nothing from the flat
            // arrays.
            if (numericCount < 0 || stringCount < 0) {
                continue;
            }

            FieldsContainerByTag container = new FieldsContainerByTag();
            fieldsContainerArray[i] = container;

            for (int j = 0; j < numericCount; ++ j) {
                // Tags left as ints, so narrowing back restores them; the cursor advances only
                // after the value read, so tag and value share an index.
                container.add((int)numericTags[numericRef], numericValues[numericRef ++]);
            }
            for (int j = 0; j < stringCount; ++ j) {
                container.add((int)stringTags[stringRef], stringValues[stringRef ++]);
            }
        }

        // Clears the received arrays so they are not seen by the next message.
        prepare();
        return fieldsContainerArray;
    }
}
