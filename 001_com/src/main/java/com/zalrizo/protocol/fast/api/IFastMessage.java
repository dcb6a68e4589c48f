package com.zalrizo.protocol.fast.api;

/**
 * <p>This interface defines a list of generic APIs for message data manipulation.
 * FAST message model consists of two types of message instances, i.e. <i>encoding message model</i>
 * and <i>decoding message model</i>. The message model is designed to retrieve all fields using index-based APIs.</p>
 *
 *
 */

public interface IFastMessage
{
    /**
     * <p>Obtains an ID of this FAST message instance. </p>
     * @return an ID
     */
    long getIdentifier();

    /**
     * <p>Returns the number of values in this message instance.</p>
     *
     * @return the number of values in this message. >=0.
     */
    int getValueCount();

    /**
     * <p>Returns the field tag associated with a field at the specified position.</p>
     *
     * @param index	a zero-based index of a field in the template
     * @return the field tag at the specified position
     */
    int getFieldTagAt(int index);

    /**
     * <p>Returns the number of numeric values in this message.</p>
     *
     * @return the number of numeric values in this message. >=0.
     */
    int getNumericValueCount();

    /**
     * @return the number of numeric double values in this message. >= 0
     */
    int getDoubleValueCount();

    /**
     * @return the number of numeric long values in this message. >= 0
     */
    int getLongValueCount();

    /**
     * Identifies whether the field at specified index is a numeric value.
     *
     * @param index
     *            Specified field index.
     * @return True means the field is a numeric, otherwise false.
     */
    boolean isFieldNumericAt(int index);

    /**
     * Identifies whether the field at specified index is a numeric && double
     * type.
     *
     * @param index
     *            Specified field index.
     * @return True means the field is a double, otherwise false.
     */
    boolean isFieldNumericDoubleAt(int index);

    /**
     * Identifies whether the field at specified index is a numeric && long
     * type.
     *
     * @param index
     *            Specified field index.
     * @return True means the field is a long, otherwise false.
     */
    boolean isFieldNumericLongAt(int index);

    /**
     * <p>Returns a numeric value at a specified index. A user is recommended to check if the field with this index is numeric
     * before invoking this method. </p>
     *
     * @param index	the zero-based index of a numeric field to retrieve
     * @return	a numeric value at the specified index
     */
    double getNumericValueAt(int index);

    /**
     * <p>Returns a numeric long value at a specified index. A user is recommended to check if the field with this index is numeric && long
     * before invoking this method.</p>
     * @param index the zero-based index of a numeric long field to retrieve
     * @return a numeric long value
     */
    long getNumericLongValueAt(int index);

    /**
     * <p>Set a double value by a given field tag.</p>
     *
     * @param tag the field tag to identify the field to store this double numeric value
     * @param value	a double numeric value
     */
    void setNumericValueByFieldTag(int tag, double value);

    /**
     * <p>Set a long value by a given field tag.</p>
     *
     * @param tag the field tag to identify the field to store this long numeric value
     * @param value	a long numeric value
     */
    void setNumericValueByFieldTag(int tag, long value);

    /**
     * <p>Returns the number of string values in this message.</p>
     *
     * @return the number of string values in this message
     */
    int getStringValueCount();

    /**
     * <p> Returns the string value at a specified index. A user is recommended to check if the field with this index is string
     * before invoking this method.</p>
     * @param index	the zero-based index of a field of ascii or unicode to retrieve
     * @return	a string value stored as a field with the specified index
     */
    String getStringValueAt(int index);

    /**
     * <p>Set a string value by a given field tag.</p>
     *
     * @param tag the field tag to identify the field to store this string value
     * @param value	a string value
     */
    void setStringValueByFieldTag(int tag, String value);

    /** Clear all values in this message instance.  */
    void clear();
}
