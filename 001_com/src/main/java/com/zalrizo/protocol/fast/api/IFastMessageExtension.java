package com.zalrizo.protocol.fast.api;

/**
 * <p>This interface defines a list of generic APIs for array message data manipulation,
 * extending {@link IFastMessage}.</p>
 *
 */

public interface IFastMessageExtension extends IFastMessage
{
    /**
     * Identifies whether the field at specified index is a string or not.
     *
     * @param index
     *            - specified field index
     * @return	True if this field is of ascii or unicode type, and false otherwise.
     */
    boolean isFieldStringAt(int index);


    /**
     * <p>Returns the number of fields of long array types in this message instance.</p>
     *
     * @return	the number of numeric long array in this message.
     */
    int getLongArrayValueCount();

    /**
     * Identifies whether the field at specified index is a long array value
     * or not.
     *
     * @param index
     *            - specified field index
     * @return True means this field is a long array, otherwise false.
     */
    boolean isFieldLongArrayAt(int index);


    /**
     * <p>Returns a long array value at a specified index. A user is recommended to check if the field with this index is of long array type
     * before invoking this method. </p>
     *
     * @param index	the zero-based index of a long array value to retrieve
     * @return	an array of long values
     *
     */
    long[] getLongArrayValueAt(int index);


    /**
     * <p>Set a long array value by a given field tag.</p>
     *
     * @param tag	the field tag to identify the field to store this long array value
     * @param value	a long array value
     */
    void setArrayValueByFieldTag(int tag, long[] value);

    /**
     * <p>Returns the number of fields of double array types in this message instance.</p>
     *
     * @return  the number of numeric double array in this message.
     */
    int getDoubleArrayValueCount();
    
    /**
     * Identifies whether the field at specified index is a double array value.
     *
     * @param index
     *            - specified field index
     * @return True means this field is a double array, otherwise false.
     */
    boolean isFieldDoubleArrayAt(int index);

    /**
     * <p>Returns a double array value at a specified index. A user is recommended to check if this field is of double array type
     * before invoking this method. </p>
     *
     * @param index	the zero-based index of a double array value to retrieve
     * @return	an array of double values 
     */
    double[] getDoubleArrayValueAt(int index);

    
    /**
     * <p>Set a double array value by a given field tag.</p>
     *
     * @param tag	the field tag to identify the field to store this double array value
     * @param value	a double array value
     */
    void setArrayValueByFieldTag(int tag, double[] value);

    /**
     * <p>Returns the number of fields of string array type in this message object.</p>
     *
     * @return	the number of string array in this message
     */
    int getStringArrayValueCount();

    /**
     * Identifies whether the field at specified index is a string array or not.
     *
     * @param index
     *            - specified field index
     * @return True if this field is a array type of unicode or ascii, and false otherwise.
     */
    boolean isFieldStringArrayAt(int index);

    /**
     * <p>Returns a string array value at a specified index. A user is recommended to check if the field with this index is of string array type
     * before invoking this method. </p>
     *
     * @param index	the zero-based index of a string array value to retrieve
     * @return	an array of string values
     */
    String[] getStringArrayValueAt(int index);

    /**
     * <p>Set a string array value by a given field tag.</p>
     *
     * @param tag	the field tag to identify the field to store this string array value
     * @param value	a string array value
     */
    void setArrayValueByFieldTag(int tag, String[] value);

    /**
     * <p>Returns the number of "array-of-byte" fields added to this message instance.</p>
     *
     * @return	the number of "array-of-byte" in this message.
     */
    int getByteArrayValueCount();

    /**
     * Identifies whether the field at specified index is a byte array or not.
     *
     * @param index
     *            - specified field index
     * @return True if this field is a byte array, and false otherwise.
     */
    boolean isFieldByteArrayAt(int index);

    /**
     * <p>Returns a byte array value at a specified index. A user is recommended to check if the field with this index is "array-of-byte" field
     * before invoking this method. </p>
     *
     * @param index	the zero-based index of a "array-of-byte" to retrieve
     * @return	an array of byte values
     */
    byte[] getByteArray(int index);

    /**
     * <p>Set a byte array value by a given field tag.</p>
     *
     * @param tag	the field tag to identify the field to store this byte array value
     * @param value	a byte array to be serialized
     */
    void setArrayValueByFieldTag(int tag, byte[] value);
}
