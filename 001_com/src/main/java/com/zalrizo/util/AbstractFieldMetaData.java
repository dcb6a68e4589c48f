package com.zalrizo.util;

import java.util.Iterator;

/**
 * {@link BaseFieldMetaData} extension which identifies a field by a numeric tag, also kept in string form
 * 
 */
public class AbstractFieldMetaData extends BaseFieldMetaData {
    /**
     * Bit flags; the mode field may hold READ, WRITE, both (3) or neither (0).
     */
    public static final int REPRESENTATION_TAG_MODE_READ = 1;
    public static final int REPRESENTATION_TAG_MODE_WRITE = 2;

    public static final int DEFAULT_REPRESENTATION_TAG_MODE = REPRESENTATION_TAG_MODE_WRITE;

    /**
     * Creates a new AbstractFieldMetaData object.
     */
    public AbstractFieldMetaData() {
        // -1 marks a field that has no tag yet.
        setTag(-1);
    }

    /**
     * set data for this object
     * 
     * @param name
     *            name of the field
     */
    public AbstractFieldMetaData(String name) {
        super(name);
        setTag(-1);
    }

    /**
     * set data for this object
     * 
     * @param tag
     *            tag that identifies this fields
     * @param name
     *            name of the field
     */
    public AbstractFieldMetaData(int tag, String name) {
        super(name);
        setTag(tag);
    }

    /**
     * set data for this object
     * 
     * @param tag
     *            tag that identifies this fields
     * @param name
     *            name of the field
     * @param type
     *            type of the field data
     */
    public AbstractFieldMetaData(int tag, String name, int type) {
        super(name, type);
        setTag(tag);
    }

    /**
     * Sets the tag that identifies this fields.
     * 
     * @param tag
     *            the tag value.
     */
    public void setTag(int tag) {
        this.tag = tag;
        // Keeps the string form in step with the number, e.g. tag 35 gives "35"; set tag only
        // through here or the two diverge.
        this.stringTag = Integer.toString(tag);
    }

    /**
     * Sets the validation style
     * 
     * @param validationStyle
     *            the validation style.
     * 
     */
    public final void setValidationStyle(int validationStyle) {
        setValidation(validationStyle);
    }

    /**
     * adds associated value and its description for this field
     * 
     * @param value
     *            the value
     * @param desc
     *            the description of the value
     */
    public void addValueInfo(char value, String desc) {
        addValueInfo(String.valueOf(value), desc);
    }

    /**
     * adds associated value and its description for this field
     * 
     * @param value
     *            the value
     * @param desc
     *            the description of the value
     */
    public void addValueInfo(int value, String desc) {
        addValueInfo(String.valueOf(value), desc);
    }

    /**
     * Gets the tag that identifies this fields.
     * 
     * @return the tag value.
     */
    public final int getTag() {
        return tag;
    }

    /**
     * @see #getTag()
     */
    public final String getStringTag() {
        return stringTag;
    }

    /**
     * @return the validation style of this AbstractFieldMetaData.
     * @see #setValidationStyle(int)
     */
    public final int getValidationStyle() {
        return getValidation();
    }

    /**
     * Retrieves the set of valid values as a String array.
     */
    public String[] getArrayOfValues() {
        Object[] objArray = getValueArray();
        return objArray != null ? UtilityFunctions.toStringArray(objArray) : null;
    }

    /**
     * Return the description for the desired value, if a decriptor is defined otherwise
     * return empty String.
     * 
     * @param value
     *            for which to get the description.
     * @return description for passed-in value.
     */
    @Override
    public Object getValueDescription(Object value) {
        Object rv = super.getValueDescription(value);
        // Maps a missing description to "" so callers never get null.
        return (null == rv) ? "" : rv;
    }

    /**
     * @return the value which has an associated description, else empty String.
     * @see #getValueDescription(Object)
     */
    @Override
    public Object getValueForDescription(Object description) {
        Object rv = super.getValueForDescription(description);
        // Returns "" rather than null when no value has this description.
        return rv != null ? rv : "";
    }

    /**
     * @see #getValueForDescription(Object)
     */
    public String getValueForDescription(String description) {
        Object rv = super.getValueForDescription(description);
        return rv != null ? rv.toString() : "";
    }

    /**
     * Sets the representation tag for this field/property.
     * 
     * @param tag
     * @see #getRepresentationTag()
     */
    public final void setRepresentationTag(int tag) {
        this.representationTag = tag;
    }

    /**
     * Gets the representation tag, which is used to match with an external model.
     * 
     * @see #setRepresentationTag(int)
     */
    public final int getRepresentationTag() {
        return this.representationTag;
    }

    /**
     * Gets the representation tag mode. Valid values are combinations of REPRESENTATION_TAG_MODE_READ
     * and REPRESENTATION_TAG_MODE_WRITE (default).
     */
    public final int getRepresentationTagMode() {
        return this.representationTagMode;
    }

    /**
     * Sets the representation tag mode. Valid values are combinations of REPRESENTATION_TAG_MODE_READ
     * and REPRESENTATION_TAG_MODE_WRITE (default).
     * 
     * @see #getRepresentationTagMode()
     */
    public final void setRepresentationTagMode(int mode) {
        this.representationTagMode = mode;
    }

    /**
     * Compares this object with the specified object for equality, including the tag.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!super.equals(o))
            return false;
        if (!(o instanceof AbstractFieldMetaData))
            return false;
        final AbstractFieldMetaData other = (AbstractFieldMetaData) o;

        // Equality adds the tag to the base comparison, so two fields with the same name but
        // different tags are unequal.
        return (this.tag == other.tag);
    }

    @Override
    public String toString() {
        StringBuffer dbuf = new StringBuffer("AbstractFieldMetaData:");
        dbuf.append(" name = ").append(getName());
        dbuf.append(" tag = ").append(getStringTag());
        dbuf.append(" type = ").append(getType());
        dbuf.append(" validation = ").append(getValidationStyle());
        Iterator iter = getValues();
        if (iter != null) {
            dbuf.append("\n" + "   valid values : [" + "\n");
            while (iter.hasNext()) {
                // Assumes every value in the list is a String; another type fails this cast.
                String value = (String) iter.next();
                String desc = getDescriptionForValue(value);
                dbuf.append(value).append("," + desc + "\n");
            }
            dbuf.append("]");
        }
        return dbuf.toString();
    }

    /**
     * This adds the appropriate property entries for inclusion in the
     * DTD definition.
     * 
     * @param writer
     */
    public void writeAdditionalAttributes(StringBuffer writer) {
        // Zero or below means no representation tag, and then neither attribute is written.
        if (getRepresentationTag() > 0) {
            writer.append("   RepresentationTag     CDATA #FIXED \"" + getRepresentationTag() + "\"");
            writer.append(GlobalDefs.EOL);
            writer.append("   RepresentationTagMode CDATA #FIXED \""
                    + convertRepresentationTagModeToString(getRepresentationTagMode()) + "\"");
            writer.append(GlobalDefs.EOL);
        }
    }

    /**
     * Mode 3 gives "rw", 1 "ro", 2 "wo", 0 "off"; bits other than these two are ignored.
     */
    public static String convertRepresentationTagModeToString(int repTagMode) {
        String mode;
        if ((repTagMode & REPRESENTATION_TAG_MODE_READ) != 0) {
            if ((repTagMode & REPRESENTATION_TAG_MODE_WRITE) != 0) {
                mode = "rw"; // both read and write
            } else {
                mode = "ro"; // read-only
            }
        } else { // read isn't set...
            if ((repTagMode & REPRESENTATION_TAG_MODE_WRITE) != 0) {
                mode = "wo"; // write-only
            } else { // no bits set at all...
                mode = "off";
            }
        }
        return mode;

    }

    /**
     * Inverse of convertRepresentationTagModeToString; "off", null or any unknown text all give 0.
     */
    public static int convertStringToRepresentationTagMode(String repTagMode) {
        int mode;

        if ("rw".equals(repTagMode)) {
            mode = REPRESENTATION_TAG_MODE_READ | REPRESENTATION_TAG_MODE_WRITE; // both read and write
        } else if ("ro".equals(repTagMode)) {
            mode = REPRESENTATION_TAG_MODE_READ; // read-only
        } else if ("wo".equals(repTagMode)) {
            mode = REPRESENTATION_TAG_MODE_WRITE; // write-only
        } else { // no bits set at all...
            mode = 0;
        }

        return mode;
    }

    // Attributes:
    private int tag;
    private String stringTag;
    private int representationTag = 0;
    private int representationTagMode = DEFAULT_REPRESENTATION_TAG_MODE;
}
