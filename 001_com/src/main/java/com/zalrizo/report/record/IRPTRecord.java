package com.zalrizo.report.record;

/**
 * Each instance of a class implementing the interface <code>IRPTRecord</code> will hold a
 * record and the <code>IRPTRecordContext</code> to which that record is related to.<br>
 * The interface <code>IRPTRecord</code> provides the generic access to the record data through
 * methods like <code>getStringFieldValueAt(<i>int</i>)</code> and
 * <code>getNumericFieldValueAt(<i>int</i>)</code>. The method returns group data
 * depending on the index parameter <code>index</code> for the particular attribute of a
 * record instance.
 *
 */
public interface IRPTRecord extends Cloneable{
	
	/**
	 * Empty array of <code>IRPTRecord</code>s that can be optionally used. 
	 */
	public static final IRPTRecord[] EMPTY_ARRAY = new IRPTRecord[0];
	/**
	 * Returns the unique identifier of the <code>IRPTRecord</code>.
	 * 
	 * @return the unique identifier of the <code>IRPTRecord</code>
	 */
	public Object getIdentifier();

	/**
	 * Returns the String-group data for the argument <code>index</code>.
	 * 
	 * @param index
	 *            The parameter <code>index</code> specifies the index of String-group
	 *            data within the <code>IRPTRecord</code>.
	 * 
	 * @return the String-group data for the argument <code>index</code>
	 * 
	 * @see IRPTRecordContext#getStringFieldCount()
	 */
	public String getStringFieldValueAt(int index);

	/**
	 * Returns the double-group data for the argument <code>index</code>.
	 * 
	 * @param index
	 *            The parameter <code>index</code> specifies the index of double-group data
	 *            within the <code>IRPTRecord</code>.
	 * 
	 * @return the double-group data for the argument <code>index</code>
	 * 
	 * @see IRPTRecordContext#getNumericFieldCount()
	 */
	public double getNumericFieldValueAt(int index);
	
	/**
	 * The timestamp of a field is represented with a <code>long</code>. This method
	 * returns the timestamp in nanoseconds since epoch and at given <tt>index</tt>.
	 * 
	 * @param index the index of the timestamp field.
	 * 
	 * @return timestamp in nanoseconds since epoch
	 */
	public long getNanosSinceEpochAt(int index);

	/**
	 * Returns the context of the given <code>IRPTRecord</code>. Since the
	 * <code>IRPTRecordContext</code> represents the meta data of the associated record, the
	 * context of the given <code>IRPTRecord</code> as well describes the static structure
	 * of the associated record and can give information about String-group/double-
	 * group data within the <code>IRPTRecord</code> in order to access the record data correctly by
	 * index.
	 * 
	 * @return the context of the given <code>IRPTRecord</code>.
	 * 
	 * @see IRPTRecordContext
	 */
	public IRPTRecordContext getRecordContext();
	
	/**
	 * Clones this record.
	 * @return clone of this record instance.
	 */
	public Object clone();
}
