/*
 * A partial record that answers field count, type, numeric check and identifier lookups by
 * delegating to its record context. Subclasses supply getRecordContext and the indexed numeric and
 * string getters. Lookups by identifier first resolve an index through the context's
 * getFieldIndex, then read by that index. The boolean, char and time getters throw
 * UnsupportedOperationException unconditionally.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.IRecord;

/**
 * This is a simple abstract convenience record implementation that resolves field identifiers and field
 * meta information through the record context. Access to numeric and string values at indexes is to be
 * defined in subclasses.
 */
public abstract class RPTRecordAdapter implements IRPTRecord, IRecord {

	@Override
	public int getFieldCount() {
		return getRecordContext().getFieldCount();
	}
	
	/**
	 * The index comes straight from the context and is not checked here, so the result for an
	 * unknown identifier depends on the context and the indexed getter.
	 */
	@Override
	public double getNumericFieldValue(Object fieldIdentifier) {
		return getNumericFieldValueAt(getRecordContext().getFieldIndex(fieldIdentifier));
	}

	@Override
	public String getStringFieldValue(Object fieldIdentifier) {
		return getStringFieldValueAt(getRecordContext().getFieldIndex(fieldIdentifier));
	}

	@Override
	public boolean getBooleanFieldValue(Object fieldIdentifier) {
		throw new UnsupportedOperationException();
	}

	@Override
	public char getCharFieldValue(Object fieldIdentifier) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getTimeFieldValue(Object fieldIdentifier) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getBooleanFieldValueAt(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public char getCharFieldValueAt(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getTimeFieldValueAt(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isFieldNumericAt(int index) {
		return getRecordContext().isFieldNumericAt(index);
	}

	/**
	 * Goes to the context directly rather than through isFieldNumericAt, so an override of that
	 * method in a subclass is bypassed.
	 */
	@Override
	public boolean isFieldNumeric(Object fieldIdentifier) {
		return getRecordContext().isFieldNumericAt(getRecordContext().getFieldIndex(fieldIdentifier));
	}
	
	@Override
	public int getFieldTypeAt(int fieldIndex) {
		return getRecordContext().getFieldTypeAt(fieldIndex);
	}
	
	@Override
	public int getFieldType(Object fieldIdentifier) {
		return getRecordContext().getFieldTypeAt(getRecordContext().getFieldIndex(fieldIdentifier));
	}
	
	@Override
	public int getFieldIndex(Object fieldIdentifier) {
		return getRecordContext().getFieldIndex(fieldIdentifier);
	}
	
	@Override
	public Object getFieldIdentifierAt(int fieldIndex) {
		return getRecordContext().getFieldIdentifierAt(fieldIndex);
	}
	
	/**
	 * Object.clone makes a shallow copy and throws only when the concrete class is not Cloneable;
	 * wrapping that in an Error keeps the checked exception off callers.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}
}
