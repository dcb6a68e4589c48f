package com.zalrizo.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about set of fields. Comparing to the <code>FieldsContainer</code> this class doesn't use map: it
 * stores field values and field ids separately and differentiates <code>double</code> and <code>String</code> values.
 * In comparison to {@link com.zalrizo.util.FieldsContainerById} field IDs are represented by {@code int} tags.
 */
public class FieldsContainerByTag implements Serializable
{

    /** Mandatory <tt>Serializable</tt> version id. */
    private static final long serialVersionUID = -4583697806980009867L;

    /**
     * Tags of numeric fields.
     */
    private final IntArrayList numericFieldTags;

    /**
     * Values of numeric fields.
     */
    private final DoubleArrayList numericFieldValues;

    /**
     * Tags of string fields.
     */
    private final IntArrayList stringFieldTags;

    /**
     * Values of string fields.
     */
    private final List<String> stringFieldValues;

    /**
     * Constructor - creates empty filed container.
     */
    public FieldsContainerByTag() {
        this(20);
    }

    /**
     * Constructor - creates field container.
     * 
     * @param initialCapacity
     *        default capacity of storage.
     */
    public FieldsContainerByTag(int initialCapacity) {
        // Tags and values are parallel lists that pair by position, and duplicate tags are kept.
        this.numericFieldTags = new IntArrayList(initialCapacity);
        this.numericFieldValues = new DoubleArrayList(initialCapacity);
        this.stringFieldTags = new IntArrayList(initialCapacity);
        this.stringFieldValues = new ArrayList<>(initialCapacity);
    }

    /**
     * Adds numeric value.
     * 
     * @param tag
     *        value field tag.
     * @param value
     *        value of set field.
     */
    public void add(int tag, double value) {
        // Both parallel lists must always grow together, which holds only while all additions go
        // through add.
        this.numericFieldTags.add(tag);
        this.numericFieldValues.add(value);
    }

    /**
     * Adds string value.
     * 
     * @param tag
     *        value field tag.
     * @param value
     *        value of set field.
     */
    public void add(int tag, String value) {
        this.stringFieldTags.add(tag);
        this.stringFieldValues.add(value);
    }

    /**
     * Clears fields container.
     */
    public void clear() {
        this.numericFieldTags.clear();
        this.numericFieldValues.clear();
        this.stringFieldTags.clear();
        this.stringFieldValues.clear();
    }

    /**
     * Getter for number of numeric fields.
     * 
     * @return number of numeric fields.
     */
    public int getNumericFieldCount() {
        return this.numericFieldTags.size();
    }

    /**
     * Getter for numeric fields tags.
     * 
     * @return tags of numeric fields.
     */
    public IntArrayList getNumericFieldTags() {
        // The returned lists are the live internal ones, and changing one alone breaks the tag and
        // value pairing.
        return this.numericFieldTags;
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
        return this.stringFieldTags.size();
    }

    /**
     * Getter for all string field tags.
     * 
     * @return list of string field tags.
     */
    public IntArrayList getStringFieldTags() {
        return this.stringFieldTags;
    }

    /**
     * Getter for a list of values that correspond to data from string field tags.
     * 
     * @return String field values.
     */
    public List<String> getStringFieldValues() {
        return this.stringFieldValues;
    }

}
