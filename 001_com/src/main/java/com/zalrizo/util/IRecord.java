/*
 * Gives read access to a record along two parallel paths: each typed getter takes either a field
 * identifier or a field index, and getFieldIndex and getFieldIdentifierAt convert between the two.
 * getFieldType and isFieldNumeric describe a field without reading its value.
 */
package com.zalrizo.util;

/**
 * Read access to a record: an identifier and typed field values, by field identifier or by index.
 */
public interface IRecord
{
	public Object getIdentifier();

	public int getFieldCount();

	public double getNumericFieldValue(Object fieldId);

	public String getStringFieldValue(Object fieldId);

	public boolean getBooleanFieldValue(Object fieldId);

	public char getCharFieldValue(Object fieldId);

	/**
	 * Time values come back as a long, not as a date object.
	 */
	public long getTimeFieldValue(Object fieldId);

	public String getStringFieldValueAt(int fieldIndex);

	public double getNumericFieldValueAt(int fieldIndex);

	public boolean getBooleanFieldValueAt(int fieldIndex);

	public char getCharFieldValueAt(int fieldIndex);

	public long getTimeFieldValueAt(int fieldIndex);

	public boolean isFieldNumericAt(int fieldIndex);

	public boolean isFieldNumeric(Object fieldId);

	public int getFieldTypeAt(int fieldIndex);

	public int getFieldType(Object fieldId);

	public int getFieldIndex(Object fieldId);

	public Object getFieldIdentifierAt(int fieldIndex);
}
