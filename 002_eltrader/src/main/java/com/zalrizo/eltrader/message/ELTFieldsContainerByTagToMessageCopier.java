/*
 * Copies each numeric field and then each string field of a FieldsContainerByTag into an
 * ELTMessage, tag by tag. Each tag list must line up index by index with its value list. The
 * single shared INSTANCE keeps no state.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.FieldsContainerByTag;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.copier.IRecordCopier;

import java.util.List;

public class ELTFieldsContainerByTagToMessageCopier implements IRecordCopier<FieldsContainerByTag, ELTMessage> {
    public static final ELTFieldsContainerByTagToMessageCopier INSTANCE = new ELTFieldsContainerByTagToMessageCopier();

    @Override
    public List<Object> copy(FieldsContainerByTag source, ELTMessage destination) {
        IntArrayList fieldTags = source.getNumericFieldTags();
        DoubleArrayList fieldValues = source.getNumericFieldValues();
        for (int i = 0; i < fieldTags.size(); i++) {
            destination.setFieldValue(fieldTags.get(i), fieldValues.get(i));
        }
        fieldTags = source.getStringFieldTags();
        // Elements of this raw list are cast to String, so any other type throws
        // ClassCastException.
        List prettyValues = source.getStringFieldValues();
        for (int i = 0; i < fieldTags.size(); i++) {
            destination.setFieldValue(fieldTags.get(i), (String) prettyValues.get(i));
        }
        return null;
    }
}
