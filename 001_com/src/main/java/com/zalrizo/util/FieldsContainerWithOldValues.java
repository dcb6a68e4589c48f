package com.zalrizo.util;

import com.zalrizo.util.iterator.IteratorUtils;
import com.zalrizo.util.map.ObjectToDoubleHashMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This custom field container is able to save not only actual fields but also their old values.
 */
public class FieldsContainerWithOldValues extends FieldsContainer
{

    /**
     * Mandatory <tt>Serializable</tt> version id.
     */
    private static final long serialVersionUID = -7157744312060743403L;

    /**
     * Map of string fields previous values.
     */
    private Map<Object, String> oldStringFields;

    /**
     * Map of numeric fields previous values.
     */
    private ObjectToDoubleHashMap<Object> oldNumericFields;

    /**
     * Sets new value for the number field with specified id.
     * 
     * @param fieldId
     *        id of modified field.
     * @param value
     *        new field value.
     * @param oldValue
     *        field value before modification.
     */
    public void setFieldValue(Object fieldId, double value, double oldValue) {
        // The current value goes to the inherited maps, and the old value to a separate map
        // created on first use.
        setFieldValue(fieldId, value);
        setOldFieldValue(fieldId, oldValue);
    }

    /**
     * Sets new value for the string field with specified id.
     * 
     * @param fieldId
     *        id of modified field.
     * @param newValue
     *        new field value.
     * @param oldValue
     *        field value before modification.
     */
    public void setFieldValue(Object fieldId, String newValue, String oldValue) {
        setFieldValue(fieldId, newValue);
        setOldFieldValue(fieldId, oldValue);
    }

    /**
     * Sets old field value.
     * 
     * @param fieldId
     *        id of modified field.
     * @param oldValue
     *        old field value.
     */
    public void setOldFieldValue(Object fieldId, double oldValue) {
        // The old value maps are created lazily, so containers that never record old values stay
        // null here.
        ensureOldNumericFields();
        this.oldNumericFields.put(fieldId, oldValue);
    }

    /**
     * Sets old field value.
     * 
     * @param fieldId
     *        id of modified field.
     * @param oldValue
     *        old field value.
     */
    public void setOldFieldValue(Object fieldId, String oldValue) {
        ensureOldStringFields();
        this.oldStringFields.put(fieldId, oldValue);
    }

    /**
     * Getter for old string field values.
     * 
     * @return old values of string fields.
     */
    public final Iterator<Map.Entry<Object, String>> getOldStringFields() {
        if (this.oldStringFields != null) {
            return this.oldStringFields.entrySet().iterator();
        }
        // With no old values recorded, an empty iterator is returned instead of null.
        return IteratorUtils.emptyIterator();
    }

    /**
     * Getter for old numeric field value.
     * 
     * @return old values of numeric fields.
     */
    public final Iterator<ObjectToDoubleHashMap.Entry<Object>> getOldNumericFields() {
        if (this.oldNumericFields != null) {
            return this.oldNumericFields.entrySet().iterator();
        }
        return IteratorUtils.emptyIterator();
    }

    /**
     * Ensures storage for storing old values of numeric fields.
     */
    private void ensureOldNumericFields() {
        if (this.oldNumericFields == null) {
            this.oldNumericFields = new ObjectToDoubleHashMap<>();
        }
    }

    /**
     * Ensures storage for storing old values of string fields.
     */
    private void ensureOldStringFields() {
        if (this.oldStringFields == null) {
            this.oldStringFields = new HashMap<>();
        }
    }

    /**
     * Appends details to &#39;toString&#39;.
     * 
     * @param sb
     *        buffer to which details are appended.
     * @param detailsLevel
     *        details level.
     */
    @Override
    protected void appendToStringDetails(StringBuilder sb, int detailsLevel) {
        // Nothing is appended unless at least one old value exists. Each entry is followed by a
        // trailing comma.
        if (this.oldStringFields != null && this.oldStringFields.size() > 0
                || this.oldNumericFields != null && this.oldNumericFields.size() > 0) {
            sb.append(" old values["); // NOI18N
            if (this.oldStringFields != null && this.oldStringFields.size() > 0) {
                for (Map.Entry<Object, String> entry : this.oldStringFields.entrySet()) {
                    sb.append(entry.getKey()).append('=').append(entry.getValue()).append(',');
                }
            }
            if (this.oldNumericFields != null && this.oldNumericFields.size() > 0) {
                for (ObjectToDoubleHashMap.Entry<Object> entry : this.oldNumericFields.entrySet()) {
                    sb.append(entry.getKey()).append('=').append(entry.getValue()).append(',');
                }
            }
            sb.append("]"); // NOI18N
        }
    }

}
