/*
 * Implements IRecord by forwarding every call unchanged to the record given at construction, so
 * the wrapper returns exactly what the wrapped record returns. It adds no caching or checks. A
 * subclass can override single accessors while the rest keep delegating.
 */
package com.zalrizo.util;

public class RecordWrapper implements IRecord
{
	/**
	 * The wrapped record; it is never reassigned after construction.
	 */
	private IRecord record;


	/**
	 * The record is stored without a null check; a null argument makes the first forwarded call
	 * throw NullPointerException.
	 */
	public RecordWrapper(final IRecord r)
	{
		record=r;
	}

	public Object getIdentifier()
	{
		return record.getIdentifier();
	}

	public int getFieldCount()
	{
		return record.getFieldCount();
	}

	public double getNumericFieldValue(Object fieldId)
	{
		return record.getNumericFieldValue(fieldId);
	}

	public String getStringFieldValue(Object fieldId)
	{
		return record.getStringFieldValue(fieldId);
	}

	public boolean getBooleanFieldValue(Object fieldId)
	{
		return record.getBooleanFieldValue(fieldId);
	}

	public char getCharFieldValue(Object fieldId)
	{
		return record.getCharFieldValue(fieldId);
	}

	public long getTimeFieldValue(Object fieldId)
	{
		return record.getTimeFieldValue(fieldId);
	}

	public String getStringFieldValueAt(int fieldIndex)
	{
		return record.getStringFieldValueAt(fieldIndex);
	}

	public double getNumericFieldValueAt(int fieldIndex)
	{
		return record.getNumericFieldValueAt(fieldIndex);
	}

	public boolean getBooleanFieldValueAt(int fieldIndex)
	{
		return record.getBooleanFieldValueAt(fieldIndex);
	}

	public char getCharFieldValueAt(int fieldIndex)
	{
		return record.getCharFieldValueAt(fieldIndex);
	}

	public long getTimeFieldValueAt(int fieldIndex)
	{
		return record.getTimeFieldValueAt(fieldIndex);
	}

	public boolean isFieldNumericAt(int fieldIndex)
	{
		return record.isFieldNumericAt(fieldIndex);
	}

	public boolean isFieldNumeric(Object fieldId)
	{
		return record.isFieldNumeric(fieldId);
	}

	public int getFieldTypeAt(int fieldIndex)
	{
		return record.getFieldTypeAt(fieldIndex);
	}

	public int getFieldType(Object fieldId)
	{
		return record.getFieldType(fieldId);
	}

	public int getFieldIndex(Object fieldId)
	{
		return record.getFieldIndex(fieldId);
	}

	public Object getFieldIdentifierAt(int fieldIndex)
	{
		return record.getFieldIdentifierAt(fieldIndex);
	}
}
