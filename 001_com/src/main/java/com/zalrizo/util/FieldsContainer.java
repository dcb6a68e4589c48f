package com.zalrizo.util;

import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.value.Value;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Data container with string and numeric fields.
 */
public class FieldsContainer implements IDebugStringProvider, Serializable
{

    /**
     * Empty array of containers.
     */
    public static final FieldsContainer[] EMPTY_ARRAY =  new FieldsContainer[0];

    /**
     * Mandatory <tt>Serializable</tt> version id.
     */
    private static final long serialVersionUID = -3206154415479162396L;

    /**
     * Map of string fields where key contains field id and value - String.
     */
    private Map<Object, String> stringFields;
    /**
     * Map of numeric fields where key contains field id and value is double.
     */
    private ObjectToDoubleHashMap<Object> numericFields;

    /**
     * Constructor - creates empty field containers.
     */
    public FieldsContainer() {
        this.stringFields = new HashMap<>();
        this.numericFields = new ObjectToDoubleHashMap<>();
    }

    /**
     * Copy constructor - creates copy of passed field containers.
     * 
     * @param original
     *        container whose copy is created.
     */
    public FieldsContainer(FieldsContainer original) {
        this.stringFields = new HashMap<>(original.stringFields);
        // Both maps are copied, so later puts on either container do not affect the other. Stored
        // keys and strings are shared, not copied.
        this.numericFields = new ObjectToDoubleHashMap<>(original.numericFields);
    }

    /**
     * Gets whether there number of fields is zero.
     * 
     * @return <tt>true</tt> when field number is zero; <tt>false</tt> otherwise.
     */
    public final boolean isEmpty() {
        return getFieldCount() == 0;
    }

    /**
     * Getter for number of fields in container.
     * 
     * @return field number.
     */
    public final int getFieldCount() {
        // A field id present in both maps is counted twice here, while getAllFieldNames lists it
        // once.
        return getStringFieldCount() + getNumericFieldCount();
    }

    /**
     * Getter for number of string fields.
     * 
     * @return string field number.
     */
    public final int getStringFieldCount() {
        return this.stringFields.size();
    }

    /**
     * Getter for number of numeric fields.
     * 
     * @return double field number.
     */
    public final int getNumericFieldCount() {
        return this.numericFields.size();
    }

    /**
     * Checks whether field with passed field id is in this container.
     * 
     * @param fieldName
     *        field id of field which presence is checked
     * @return whether this field is present.
     */
    public final boolean containsField(Object fieldName) {
        // One id can live in both maps, because the string and numeric setters do not remove the
        // other kind.
        return this.containsStringField(fieldName) || this.containsNumericField(fieldName);
    }

    /**
     * Checks whether string fields container information about certain field.
     * 
     * @param fieldId
     *        id of field which presence is checked
     * @return whether this field is present.
     */
    public final boolean containsStringField(Object fieldId) {
        return this.stringFields.containsKey(fieldId);
    }

    /**
     * Checks whether number fields container information about certain field.
     * 
     * @param fieldId
     *        id of field which presence is checked
     * @return whether this field is present.
     */
    public final boolean containsNumericField(Object fieldId) {
        return this.numericFields.containsKey(fieldId);
    }

    /**
     * Getter for string fields.
     * 
     * @return iterator over string fields, keyed by field id of the type the caller names.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final <K> Iterator<Map.Entry<K, String>> getStringFields() {
        return (Iterator) this.stringFields.entrySet().iterator();
    }

    /**
     * Getter for numeric fields.
     * 
     * @return iterator over numeric fields, keyed by field id of the type the caller names.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final <K> Iterator<ObjectToDoubleHashMap.Entry<K>> getNumericFields() {
        return (Iterator) this.numericFields.entrySet().iterator();
    }

    /**
     * Gets ids of all fields.
     * 
     * @return collection of field ids.
     */
    public final Collection<Object> getAllFieldNames() {
        // The result is a new set, so changing it does not alter the container.
        Collection<Object> result = new HashSet<>();
        result.addAll(this.stringFields.keySet());
        result.addAll(this.numericFields.keySet());
        return result;
    }

    /**
     * Gets value of string field specified by its id.
     * 
     * @param fieldId
     *        field id.
     * @return String value of field.
     */
    public String getStringFieldValue(Object fieldId) {
        return this.stringFields.get(fieldId);
    }

    /**
     * Gets value of numeric field specified by its id. Returns {@link Double#NaN} instead of
     * {@link Double#MIN_VALUE}.
     * 
     * @param fieldId
     *        field id.
     * @return double value of field.
     */
    public double getNumericFieldValue(Object fieldId) {
        double result = this.numericFields.get(fieldId);
        // A stored Double.MIN_VALUE is reported as NaN, so that value cannot be read back as
        // itself. What the map returns for a missing key is not shown here, so callers check
        // containsNumericField first.
        return result == Double.MIN_VALUE ? Double.NaN : result;
    }

    /**
     * Gets <tt>long</tt> value of given field. Note, field value have to be presented in container - in other case
     * {@link Double#NaN} would be converted to <tt>long</tt> value.
     * 
     * @param fieldId
     *        id of field value of which is returned.
     * @return <tt>long</tt> value of the field.
     */
    public long getLongFieldValue(Object fieldId) {
        // The cast turns NaN into 0, so a missing or NaN field reads as 0.
        return (long)getNumericFieldValue(fieldId);
    }

    /**
     * Gets value of numeric field as <tt>char</tt> - useful for decoded enums. Note, field value have to be presented
     * in container - in other case {@link Double#NaN} would be converted to <tt>char</tt> value.
     * 
     * @param fieldId
     *        id of field which value is returned.
     * @return <tt>char</tt> value of field.
     */
    public char getCharFieldValue(Object fieldId) {
        // The double is cast to int and then to char, so NaN becomes char 0 and values outside
        // 0..65535 wrap.
        return (char)(int)getNumericFieldValue(fieldId);
    }

    /**
     * Gets value of numeric field as <tt>boolean</tt> value. Note, field have to be present in the container - in other
     * case is just considered <tt>false</tt>.
     * 
     * @param fieldId
     *        id of field which value is returned.
     * @return <tt>boolean</tt> value of field.
     */
    public boolean getBooleanFieldValue(Object fieldId) {
        // Only a value equal to Value.YES is true. Any other value, including NaN, is false.
        return getNumericFieldValue(fieldId) == Value.YES;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FieldsContainer && this.stringFields.equals(((FieldsContainer)obj).stringFields)
                && this.numericFields.equals(((FieldsContainer)obj).numericFields);
    }

    @Override
    public int hashCode() {
        // XOR of the two map hashes, which is consistent with equals comparing both maps.
        return this.stringFields.hashCode() ^ this.numericFields.hashCode();
    }

    @Override
    public String toString() {
        // Level 2 includes the bracketed field listing. Level 0 prints only the class name plus
        // subclass details.
        return toString(2);
    }

    @Override
    public String toString(int detailsLevel) {
        StringBuilder result = new StringBuilder();
        result.append(UtilityFunctions.getObjectClassName(this));
        if (detailsLevel != 0) {
            result.append("["); // NOI18N
            result.append(UtilityFunctions.generateFieldsContainerTextRepresentation(this));
            result.append("]"); // NOI18N
        }
        appendToStringDetails(result, detailsLevel);
        return result.toString();
    }

    /**
     * Sets value for field specified by field id.
     * 
     * @param id
     *        id of set field.
     * @param value
     *        new field value.
     */
    public final void setFieldValue(Object id, String value) {
        this.stringFields.put(id, value);
    }

    /**
     * Sets value for field specified by field id.
     * 
     * @param id
     *        id of set field.
     * @param value
     *        new field value.
     */
    public final void setFieldValue(Object id, double value) {
        this.numericFields.put(id, value);
    }

    /**
     * Sets value for field specified by field id.
     * 
     * @param id
     *        id of set field.
     * @param value
     *        new field value.
     */
    public final void setFieldValue(Object id, boolean value) {
        // Booleans are stored in the numeric map as Value.YES or Value.NO, which
        // getBooleanFieldValue reads back.
        this.numericFields.put(id, value ? Value.YES : Value.NO);
    }

    /**
     * Sets numeric value for field specified by field id. This methods is useful for decoded enums.
     * 
     * @param id
     *        id of set field.
     * @param value
     *        new field value.
     */
    public final void setFieldValue(Object id, char value) {
        // The char widens to its code point as a double.
        this.numericFields.put(id, value);
    }

    /**
     * Sets value for field specified by field id.
     * 
     * @param id
     *        id of set field.
     * @param value
     *        new field value.
     */
    public final void setFieldValue(Object id, long value) {
        // Longs beyond 2^53 lose precision when widened to double.
        this.numericFields.put(id, value);
    }

    /**
     * Sets field value for field specified by its id.
     * 
     * @param id
     *        id of field.
     * @param value
     *        field value.
     */
    public final void setFieldValue(Object id, Value value) {
        setFieldValue(id, value, false);
    }

    /**
     * Sets field value for field specified by its id.
     * 
     * @param fieldId
     *        id of field.
     * @param value
     *        field value.
     * @param isNullToBeCompacted
     *        whether a null non-numeric value is stored as <tt>null</tt> instead of its string value.
     */
    public final void setFieldValue(Object fieldId, Value value, boolean isNullToBeCompacted) {
        // Types with a numeric representation go to the numeric map as doubles. All other types go
        // to the string map.
        if (Value.canHaveNumericRepresentation(value.type())) {
            setFieldValue(fieldId, value.doubleValue());
        } else {
            // By default a null value is stored as its string value. Only when compaction is
            // requested is a Java null stored instead.
            setFieldValue(fieldId, value.isNull() && isNullToBeCompacted ? null : value.stringValue());
        }
    }

    /**
     * Clears all field from container.
     */
    public final void clear() {
        this.stringFields.clear();
        this.numericFields.clear();
    }

    /**
     * Removes field from container.
     * 
     * @param fieldId
     *        id of removed field.
     */
    public void removeField(Object fieldId) {
        // Removes the id from both maps, since one id may be present in each.
        this.stringFields.remove(fieldId);
        this.numericFields.remove(fieldId);
    }

    /**
     * Set up field container to contain only information about specified fields.
     * 
     * @param fieldIds
     *        collection of field ids about which information can be saved in field container.
     */
    public void retainAll(Collection<Object> fieldIds) {
        // The ids are collected first and removed afterward, so neither map is changed while its
        // key set is being iterated.
        Collection<Object> fieldsToRemove = new HashSet<>();
        for (Object fieldId : this.stringFields.keySet()) {
            if (!fieldIds.contains(fieldId)) {
                fieldsToRemove.add(fieldId);
            }
        }
        for (Object fieldId : fieldsToRemove) {
            this.stringFields.remove(fieldId);
        }
        fieldsToRemove.clear();
        for (Object fieldId : this.numericFields.keySet()) {
            if (!fieldIds.contains(fieldId)) {
                fieldsToRemove.add(fieldId);
            }
        }
        for (Object fieldId : fieldsToRemove) {
            this.numericFields.remove(fieldId);
        }
    }

    /**
     * Merges values with passed field container. Values from passed container has higher priorities since they overwrite
     * values in target container.
     * 
     * @param other
     *        container which values are merged with container on which this method is called.
     */
    public void merge(FieldsContainer other) {
        // Entries from other replace entries with the same id. Ids present only in this container
        // stay.
        this.stringFields.putAll(other.stringFields);
        this.numericFields.putAll(other.numericFields);
    }

    /**
     * Appends details to &#39;toString&#39;.
     * 
     * @param sb
     *        buffer to which details are appended.
     * @param detailsLevel
     *        details level.
     */
    protected void appendToStringDetails(StringBuilder sb, int detailsLevel) {
    }
}
