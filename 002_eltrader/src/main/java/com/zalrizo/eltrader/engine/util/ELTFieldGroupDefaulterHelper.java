/*
 * Gives defaulters read and write access to the fields of one message field group at a time,
 * addressing fields by metadata id, by numeric tag, or by a name of the form Field_<tag>. The
 * caller attaches a group with setFieldGroup, resets the modified flag, lets the defaulters call
 * getValue and setValue, then reads isFieldGroupModifiedByDefaulter and detaches the group. Field
 * metadata is looked up first in the metadata given at construction and then in the protocol's
 * default metadata. The current group and the flag are shared state, so one helper serves one
 * message at a time.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTRepeatingFieldGroup;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

import lombok.SneakyThrows;

/**
 * Helper for defaulter associated with field groups (aka ELTMessage instances).
 */
public class ELTFieldGroupDefaulterHelper implements IELTFieldGroupDefaulterHelper {

    /**
     * Names such as "Field_44" address tag 44 directly, even when no metadata knows the field.
     */
    private static final String FIELD_PREFIX = "Field_";

    protected IFieldsMetaData fieldsMetaData_;
    protected ELTFieldGroup currentGroup_;
    /**
     * Set by each change that setValue makes and cleared only by prepareForApplyingDefaulter, so
     * it covers every change since the last reset.
     */
    protected boolean isFieldGroupModifiedByDefaulter_;

    public ELTFieldGroupDefaulterHelper() {
        this(ELTSystem.protocol().getFieldsMetaData());
    }

    /**
     * Metadata is required; passing null throws IllegalArgumentException.
     */
    public ELTFieldGroupDefaulterHelper(IFieldsMetaData fieldsMetaData) {
        if (fieldsMetaData != null)
            fieldsMetaData_ = fieldsMetaData;
        else
            throw new IllegalArgumentException("Fields metadata cannot be null.");
    }

    public synchronized void setFieldGroup(ELTFieldGroup group) {
        currentGroup_ = group;
    }

    @Override
    public synchronized ELTFieldGroup getFieldGroup() {
        return currentGroup_;
    }

    /**
     * @see IELTFieldGroupDefaulterHelper#getValue(Object)
     */
    @Override
    @SneakyThrows
    public synchronized Object getValue(Object field) {
        // Stays null when no group is attached or when the field cannot be resolved to a tag.
        ELTValue fieldValue = null;
        if (currentGroup_ != null) {
            AbstractFieldMetaData fieldMetaData = getFieldMetadata(field);
            // Without metadata, a name like "Field_44" still gives tag 44; anything else gives -1
            // and leads to the warning below.
            int tag = fieldMetaData != null ? fieldMetaData.getTag() : getFieldTagIfKnown(field
                    .toString());
            if (tag > 0) {
                fieldValue = currentGroup_.getFieldValueIfSet(tag);

                // A repeating group may keep the value among its extra fields, so those are tried
                // when the regular field is missing or null.
                if (fieldValue == null || fieldValue.isNull()) {
                    if (currentGroup_ instanceof ELTRepeatingFieldGroup) {
                        ELTRepeatingFieldGroup group = (ELTRepeatingFieldGroup) currentGroup_;
                        fieldValue = group.getExtraFieldValueIfSet(tag);
                    } //if
                } //if

                // A clone is returned rather than the group's own value object; an unset field
                // gives an empty value of the field's type, or type 3 when there is no metadata.
                if (fieldValue != null)
                    fieldValue = (ELTValue) fieldValue.clone();
                else
                    fieldValue = new ELTValue(fieldMetaData != null ? fieldMetaData.getType()
                            : 3);
            } //if
            else
                ELTSystem.getLogFacility().warning().write(
                        "Helper is unable to provide requested value for field \"" + field
                                + "\", field is unknown.");
        } //if

        return fieldValue;
    } //getValue

    /**
     * @see IELTFieldGroupDefaulterHelper#setValue(Object, Object)
     */
    @Override
    public synchronized void setValue(Object field, Object value) {
        // With no group attached, values are dropped silently.
        if (currentGroup_ == null)
            return;

        AbstractFieldMetaData fieldMetaData = getFieldMetadata(field);
        if (fieldMetaData != null) {
            // type 28 is a repeating group counter
            if (fieldMetaData.getType() == Value.typeNumInGroup) {
                int groupTag = fieldMetaData.getTag();
                // The value is parsed as a number and truncated, so "3" and "3.0" both mean three
                // groups.
                int groupCount = (int) Double.parseDouble(value.toString());

                // Shrinks by removing the group at index groupCount until the count equals the
                // target; for example, 5 groups and a value of 2 remove three groups.
                while (currentGroup_.getFieldGroupCount(groupTag) > groupCount) {
                    currentGroup_.removeFieldGroup(currentGroup_.getFieldGroup(groupTag,
                            groupCount));
                    markFieldGroupAsModifiedByDefaulter();
                }

                // Grows by appending empty groups; every change in either direction sets the
                // modified flag.
                while (currentGroup_.getFieldGroupCount(groupTag) < groupCount) {
                    currentGroup_.addFieldGroupAs(groupTag, new ELTFieldGroup());
                    markFieldGroupAsModifiedByDefaulter();
                }
            } //if
            else {
                // The value is converted to the field's type; if it ends up null, the field is
                // removed rather than stored empty.
                ELTValue fieldValue = new ELTValue(fieldMetaData.getType());
                fieldValue.setValue(value);

                if (!fieldValue.isNull())
                    currentGroup_.setFieldValue(fieldMetaData.getTag(), fieldValue);
                else
                    currentGroup_.removeField(fieldMetaData.getTag());

                // Marked modified even when the new value equals the old one.
                markFieldGroupAsModifiedByDefaulter();
            } //else
        } //if
        else {
            // try to get field tag with name like 'Field_###'
            int tag = getFieldTagIfKnown(field.toString());
            if (tag > 0) {
                // Without metadata the value is stored as its string form; a null or empty string
                // removes the field.
                if (value != null && value.toString().length() > 0)
                    currentGroup_.setFieldValue(tag, value.toString());
                else
                    currentGroup_.removeField(tag);

                markFieldGroupAsModifiedByDefaulter();
            } //if
            else
                ELTSystem.getLogFacility().warning().write(
                        "Helper is unable to apply provided value \"" + value
                                + "\" for field \"" + field + "\", field is unknown.");
        } //else
    } //setValue

    /**
     * A Number is looked up as a tag and anything else as a field id; a Number of zero or below
     * falls through to lookup by id, because lookup by tag needs a positive tag.
     */
    protected AbstractFieldMetaData getFieldMetadata(Object field) {
        // get field tag as int if field parameter is a number;
        // field parameter may be field tag or field name;
        int tag = (field instanceof Number) ? ((Number) field).intValue() : -1;

        IFieldMetaData meta = lookupFieldMetaData(getFieldsMetaData(), tag, field);
        if (meta == null)
            meta = lookupFieldMetaData(ELTSystem.protocol().getFieldsMetaData(), tag, field);

        return (AbstractFieldMetaData) meta;
    }

    private IFieldMetaData lookupFieldMetaData(IFieldsMetaData metadata, int tag, Object field) {
        if (tag > 0)
            return metadata.getFieldMetaDataByTag(tag);
        else
            return metadata.getFieldMetaDataById(field);
    }

    @Override
    public IFieldsMetaData getFieldsMetaData() {
        return fieldsMetaData_;
    }

    /**
     * Returns the number after "Field_" when it parses as a positive int, and -1 otherwise; for
     * example, "Field_44" gives 44, while "Field_0", "Field_", "Field_x" and "Tag44" each give -1.
     */
    public static int getFieldTagIfKnown(String fieldName) {
        int tag = -1;

        // try to get field tag with name like 'Field_###'
        if (fieldName != null && fieldName.toString().startsWith(FIELD_PREFIX)) {
            String number = fieldName.toString().substring(FIELD_PREFIX.length());
            if (number.length() > 0) {
                try {
                    int fieldTag = Integer.parseInt(number);
                    if (fieldTag > 0)
                        tag = fieldTag;
                } //try
                catch (NumberFormatException exc) {
                } //catch
            } //if
        } //if

        return tag;
    } //getFieldTagIfKnown

    protected void markFieldGroupAsModifiedByDefaulter() {
        isFieldGroupModifiedByDefaulter_ = true;
    } //markFieldGroupAsModifiedByDefaulter

    @Override
    public boolean isFieldGroupModifiedByDefaulter() {
        return isFieldGroupModifiedByDefaulter_;
    } //isFieldGroupModifiedByDefaulter

    @Override
    public void prepareForApplyingDefaulter() {
        isFieldGroupModifiedByDefaulter_ = false;
    } //prepareForApplyingDefaulter
} //ELTFieldGroupDefaulterHelper
