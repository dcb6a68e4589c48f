package com.zalrizo.report.record;

import java.io.Serializable;

/**
 * Each instance of <code>IRPTRecord</code> is associated with the corresponding
 * <code>IRPTRecordContext</code>. It holds information about the structure of
 * the record associated with the <code>IRPTRecord</code>.
 * 
 * Different instances of <code>IRPTRecord</code> could be associated with the one instance of
 * <code>IRPTRecordContext</code> when they have the same structure.
 * 
 *
 */
public interface IRPTRecordContext extends Serializable,Cloneable {

	/**
	 * Returns the field count of the whole <code>IRPTRecordContext</code>.
	 * 
	 * @return the field count of the whole <code>IRPTRecordContext</code>
	 */
	public int getFieldCount();

	/**
	 * Returns the count of double-group fields within the <code>IRPTRecordContext</code>.
	 * 
	 * @return the count of double-group fields within the <code>IRPTRecordContext</code>
	 */
	public int getNumericFieldCount();

	/**
	 * Returns the string-field count within the <code>IRPTRecordContext</code>.
	 * 
	 * @return the String-field count within the <code>IRPTRecordContext</code>
	 */
	public int getStringFieldCount();

	/**
	 * Returns the identifier of the data element in the <code>IRPTRecordContext</code> at the index
	 * <code>indexOfAttribute</code>. An example of identifier could be field name.
	 * 
	 * @return Returns the identifier of the field at the index
	 *         <code>indexOfAttribute</code>
	 * 
	 * @see IRPTRecord#getStringFieldValueAt(int)
	 * @see IRPTRecord#getNumericFieldValueAt(int)
	 */
	public Object getFieldIdentifierAt(int indexOfAttribute);

	/**
	 * Returns whether the field at the given index of field is numeric or not.
	 * 
	 * @param indexOfAttribute
	 * 
	 * @return whether the field at the given index of field is numeric or not.
	 */
	public boolean isFieldNumericAt(int indexOfAttribute);

	/**
	 * Returns the type of the field at the given index of field.
	 * 
	 * @param indexOfAttribute
	 * 
	 * @return the type of the field at the given index of field.
	 */
	public int getFieldTypeAt(int indexOfAttribute);

	/**
	 * Returns the index of a field in IRPTRecord. It maps the given identifier to a field
	 * index.
	 * 
	 * @return the sequence of a field in the context of {@code IRPTRecordContext}
	 * 
	 * @see IRPTRecordContext#getFieldIdentifierAt(int)
	 */
	public int getFieldIndex(Object identifier);
	
	/**
	 * Unlike the clone of IRPTRecord, this one declares CloneNotSupportedException, so callers
	 * must handle it. A context may be shared by many records with the same structure, so a clone
	 * gives a separate copy rather than a new structure per record.
	 */
	public Object clone() throws CloneNotSupportedException;
}
