/*
 * Turns scenario values, a map of field id to text, into message data. createFieldGroup builds an
 * ELTFieldGroup that may contain repeating groups, while createFieldsContainerByTag builds a flat
 * FieldsContainerByTag. Both resolve ids to tags through the protocol field metadata in
 * getFieldTag and convert text to typed values in convertValue. Values that can have a numeric
 * representation are stored as doubles and all others as strings.
 */
package com.zalrizo.eltrader.engine.test.scenario;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.util.FieldsContainerByTag;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.ScenarioActionValues;
import com.zalrizo.util.value.Value;

import java.util.Map;
import java.util.Set;

public class ELTScenarioUtilityFunctions {

    public static ELTFieldGroup createFieldGroup(IScenarioActionValues msgValues) {
        IFieldsMetaData fmd = ELTSystem.protocol().getFieldsMetaData();
        ELTFieldGroup fields = new ELTFieldGroup();
        for (Map.Entry entry : (Set<Map.Entry>) (Set) ((ScenarioActionValues) msgValues).getFields().entrySet()) {
            String fieldId = (String) entry.getKey();
            String strValue = (String) entry.getValue();
            // A key such as "G::1.F" addresses field F in the group of tag G at zero-based index
            // 1. Only the first dot splits the key, so the rest is treated as one field id.
            if (fieldId.contains(".")) {
                String[] idParts = fieldId.split("\\.", 2);
                String[] groupAndNums = idParts[0].split("::");
                int groupFieldTag = getFieldTag(fmd, groupAndNums[0]);
                int groupInd = Integer.parseInt(groupAndNums[1]);
                int subFieldTag = getFieldTag(fmd, idParts[1]);
                // Pads with empty groups up to the index: with no G groups yet and index 1, groups
                // 0 and 1 are added. This lets keys arrive in any order.
                while (fields.getFieldGroupCount(groupFieldTag) <= groupInd) {
                    fields.addFieldGroupAs(groupFieldTag, new ELTFieldGroup());
                }
                ELTFieldGroup groupField = fields.getFieldGroup(groupFieldTag, groupInd);
                setGroupField(groupField, subFieldTag, strValue, fmd.getFieldMetaDataByTag(subFieldTag));
            } else {
                int fieldTag = getFieldTag(fmd, fieldId);
                setGroupField(fields, fieldTag, strValue, fmd.getFieldMetaDataByTag(fieldTag));
            }
        }
        return fields;
    }

    public static FieldsContainerByTag createFieldsContainerByTag(IScenarioActionValues msgValues) {
        IFieldsMetaData fmd = ELTSystem.protocol().getFieldsMetaData();
        FieldsContainerByTag container = new FieldsContainerByTag();
        // Unlike createFieldGroup, keys are not parsed for groups and "<NULL>" gets no special
        // handling.
        for (Map.Entry entry : (Set<Map.Entry>) (Set) ((ScenarioActionValues) msgValues).getFields().entrySet()) {
            String fieldId = (String) entry.getKey();
            String strValue = (String) entry.getValue();
            int fieldTag = getFieldTag(fmd, fieldId);
            addContainerField(container, fieldTag, strValue, fmd.getFieldMetaDataByTag(fieldTag));
        }
        return container;
    }

    /**
     * A name unknown to the metadata is accepted if it parses as a number, so both "35" and a
     * known name work. Otherwise the error names the field.
     */
    private static int getFieldTag(IFieldsMetaData fmd, String fieldName) {
        int fieldTag = fmd.getFieldTagById(fieldName);
        try {
            if (fieldTag < 0) {
                fieldTag = Integer.parseInt(fieldName);
            }
            return fieldTag;
        } catch (NumberFormatException ex) {
            throw new NumberFormatException("FIX field with name " + fieldName + " is not known");
        }
    }

    private static void setGroupField(ELTFieldGroup fields, int fieldTag, String strValue, IFieldMetaData meta) {
        // The text "<NULL>" sets the field to a null value instead of converting it.
        if ("<NULL>".equals(strValue)) {
            fields.setFieldValue(fieldTag, (String) null);
        } else {
            Value value = convertValue(strValue, meta);
            if (Value.canHaveNumericRepresentation(value.type())) {
                fields.setFieldValue(fieldTag, value.doubleValue());
            } else {
                fields.setFieldValue(fieldTag, value.stringValue());
            }
        }
    }

    private static void addContainerField(FieldsContainerByTag container, int fieldTag, String strValue,
            IFieldMetaData meta) {
        Value value = convertValue(strValue, meta);
        if (Value.canHaveNumericRepresentation(value.type())) {
            container.add(fieldTag, value.doubleValue());
        } else {
            container.add(fieldTag, value.stringValue());
        }
    }

    private static Value convertValue(String strValue, IFieldMetaData meta) {
        Value value = StringConvertUtilityFunctions.convertToValue(strValue, meta);
        // A null result means the text could not be converted using this field's metadata.
        if (value == null) {
            throw new IllegalArgumentException("Description '" + strValue + "' for field " + meta.getIdentifier()
                    + " is not known");
        }
        return value;
    }

}
