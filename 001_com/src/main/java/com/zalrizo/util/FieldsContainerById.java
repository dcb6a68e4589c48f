package com.zalrizo.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about set of fields. Comparing to the <code>FieldsContainer</code> this class doesn't use map: it
 * stores field values and field ids separately and differentiates <code>double</code> and <code>String</code> values.
 */
public class FieldsContainerById implements Serializable
{

    /** Mandatory <tt>Serializable</tt> version id. */
    private static final long serialVersionUID = 1077202343858797701L;

    /**
     * Id of numeric fields.
     */
    private final List<String> numericFieldIds;

    /**
     * Values of numeric fields.
     */
    private final DoubleArrayList numericFieldValues;

    /**
     * Id of string fields.
     */
    private final List<String> stringFieldIds;

    /**
     * Values of string fields.
     */
    private final List<String> stringFieldValues;

    /**
     * Constructor - creates empty filed container.
     */
    public FieldsContainerById() {
        // Capacity 20 is only the initial size of each list, not a limit.
        this(20);
    }

    /**
     * Constructor - creates field container.
     * 
     * @param initialCapacity
     *        default capacity of storage.
     */
    public FieldsContainerById(int initialCapacity) {
        this.numericFieldIds = new ArrayList<>(initialCapacity);
        this.numericFieldValues = new DoubleArrayList(initialCapacity);
        this.stringFieldIds = new ArrayList<>(initialCapacity);
        this.stringFieldValues = new ArrayList<>(initialCapacity);
    }

    /**
     * Adds numeric value.
     * 
     * @param fieldId
     *        value field id.
     * @param value
     *        value of set field.
     */
    public void add(String fieldId, double value) {
        // Ids and values are kept in parallel lists, so position i of one matches position i of
        // the other. Duplicate ids are kept as separate entries.
        this.numericFieldIds.add(fieldId);
        this.numericFieldValues.add(value);
    }

    /**
     * Adds string value.
     * 
     * @param fieldId
     *        value field id.
     * @param value
     *        value of set field.
     */
    public void add(String fieldId, String value) {
        // A null value is stored as is, and toString prints it as "null".
        this.stringFieldIds.add(fieldId);
        this.stringFieldValues.add(value);
    }

    /**
     * Clears fields container.
     */
    public void clear() {
        this.numericFieldIds.clear();
        this.numericFieldValues.clear();
        this.stringFieldIds.clear();
        this.stringFieldValues.clear();
    }

    /**
     * Getter for number of numeric fields.
     * 
     * @return number of numeric fields.
     */
    public int getNumericFieldCount() {
        return this.numericFieldIds.size();
    }

    /**
     * Getter for numeric fields ids.
     * 
     * @return ids of numeric fields.
     */
    public List<String> getNumericFieldIds() {
        // The live internal lists are returned, so changing one through this getter can break the
        // pairing with its parallel list.
        return this.numericFieldIds;
    }

    /**
     * Getter to get collection of numeric field values.
     * 
     * @return collection of numeric field values.
     */
    public DoubleArrayList getNumericFieldValues() {
        return this.numericFieldValues;
    }

    /**
     * Getter for number of string fields.
     * 
     * @return number of string fields.
     */
    public int getStringFieldCount() {
        return this.stringFieldIds.size();
    }

    /**
     * Getter for all string field ids.
     * 
     * @return list of string field ids.
     */
    public List<String> getStringFieldIds() {
        return this.stringFieldIds;
    }

    /**
     * Getter for a list of values that correspond to data from string field ids.
     * 
     * @return String field values.
     */
    public List<String> getStringFieldValues() {
        return this.stringFieldValues;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" [Numeric fields: ");
        int count = getNumericFieldCount();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(this.numericFieldIds.get(i)).append('=');
            // Numeric values are formatted by a shared helper, while string values are appended
            // directly.
            StringConvertUtilityFunctions.appendDouble(sb, this.numericFieldValues.get(i));
        }
        sb.append("; String fields: ");
        count = getStringFieldCount();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(this.stringFieldIds.get(i)).append('=').append(this.stringFieldValues.get(i));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldsContainerById)) {
            return false;
        }

        final FieldsContainerById fieldsContainerById = (FieldsContainerById)o;

        // Order matters: the same fields added in a different order compare unequal.
        if (!numericFieldIds.equals(fieldsContainerById.numericFieldIds)) {
            return false;
        }
        if (!numericFieldValues.equals(fieldsContainerById.numericFieldValues)) {
            return false;
        }
        if (!stringFieldIds.equals(fieldsContainerById.stringFieldIds)) {
            return false;
        }
        if (!stringFieldValues.equals(fieldsContainerById.stringFieldValues)) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines all four lists with the usual 31 multiplier, which is consistent with equals.
        int result = numericFieldIds.hashCode();
        result = 31*result + numericFieldValues.hashCode();
        result = 31*result + stringFieldIds.hashCode();
        result = 31*result + stringFieldValues.hashCode();
        return result;
    }

}
