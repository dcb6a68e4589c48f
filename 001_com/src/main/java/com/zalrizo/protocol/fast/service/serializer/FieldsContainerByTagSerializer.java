/*
 * Writes one tag-keyed field container as four arrays (numeric tags and values, string tags and
 * values) and reads it back by pairing each tag with the value at the same index. Int tags travel
 * as longs in signed arrays and are narrowed on decode. processTag stores arrays as their tags
 * arrive, deserialize builds the container, and prepare clears the stored arrays.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.FieldsContainerByTag;
import com.zalrizo.util.IntArrayList;

import javax.annotation.Nonnull;

public class FieldsContainerByTagSerializer implements IFastServiceParameterSerializer<FieldsContainerByTag> {
    private int numericTagsTag;
    private int numericValuesTag;
    private int stringTagsTag;
    private int stringValuesTag;
    private long[] numericTags;
    private double[] numericValues;
    private long[] stringTags;
    private String[] stringValues;

    @Override
    public void initialize(Class<FieldsContainerByTag> containerType, IFastServiceTagProvider provider) {
        numericTagsTag = provider.getTag("NumericTags", FastFieldType.SIGNED_ARRAY);
        numericValuesTag = provider.getTag("NumericValues", FastFieldType.DOUBLE_ARRAY);
        stringTagsTag = provider.getTag("StringTags", FastFieldType.SIGNED_ARRAY);
        stringValuesTag = provider.getTag("StringValues", FastFieldType.UNICODE_ARRAY);
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull FieldsContainerByTag fieldsContainer) {
        final IFastMessageExtension ext = (IFastMessageExtension) message;
        ext.setArrayValueByFieldTag(numericTagsTag, toLongArray(fieldsContainer.getNumericFieldTags()));
        ext.setArrayValueByFieldTag(numericValuesTag, fieldsContainer.getNumericFieldValues().toArray());
        ext.setArrayValueByFieldTag(stringTagsTag, toLongArray(fieldsContainer.getStringFieldTags()));
        ext.setArrayValueByFieldTag(stringValuesTag, fieldsContainer.getStringFieldValues().toArray(new String[fieldsContainer.getStringFieldValues().size()]));
    }

    /**
     * Widens each int tag to long so it fits a signed array field; an empty list gives an empty
     * array.
     */
    private static long[] toLongArray(IntArrayList list) {
        long[] result = new long[list.size()];
        for (int i= 0; i < result.length; ++ i) {
            result[i] = list.get(i);
        }
        return result;
    }

    @Override
    public void prepare() {
        numericTags = null;
        numericValues = null;
        stringTags = null;
        stringValues = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int pos, int tag) {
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
    public FieldsContainerByTag deserialize() {
        // Presence rests on the numeric tags array alone: if it was not received since prepare,
        // null is returned.
        if (numericTags == null) {
            return null;
        }

        FieldsContainerByTag fieldsContainer = new FieldsContainerByTag();
        // Loop length comes from the tags array, so each values array must be at least as long as
        // its tags array, otherwise indexing throws.
        for (int i = 0; i < numericTags.length; ++ i) {
            fieldsContainer.add((int)numericTags[i], numericValues[i]);
        }
        // The string tags array must also have been received, since its length drives this loop.
        for (int i = 0; i < stringTags.length; ++ i) {
            fieldsContainer.add((int)stringTags[i], stringValues[i]);
        }

        // Clears the stored arrays so the next message starts from null.
        prepare();
        return fieldsContainer;
    }
}
