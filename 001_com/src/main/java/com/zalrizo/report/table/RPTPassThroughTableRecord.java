package com.zalrizo.report.table;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.IExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implementation of IRPTTableRecord, which announces the values of its source
 * record, and acts as its own record update.
 * <p>
 */

public class RPTPassThroughTableRecord implements IRPTRecordUpdate,
		IRPTTableRecord, IExternalizable {

	// The source record contained in this table record
	private IRPTRecord sourceRecord;

	// -------------------------------------------
	// Constructors
	// -------------------------------------------
	/**
	 * Default constructor.
	 */

	public RPTPassThroughTableRecord() {
	}

	/**
	 * Construct a pass through table record with the given source record.
	 * 
	 * @param sourceRecord
	 *            source record.
	 * @throws NullPointerException
	 *             if sourceRecord is null.
	 */

	public RPTPassThroughTableRecord(IRPTRecord sourceRecord) {
		// This check has to stay here, because setSourceRecord silently ignores null and would
		// leave the record with no source.
		if (sourceRecord == null) {
			throw new NullPointerException("record cannot be null.");
		}
		this.setSourceRecord(sourceRecord);
	}

	// ----------------------------------------
	// IRPTTableRecord Interface
	// ----------------------------------------
	/**
	 * Does nothing: the values are read directly from the source record.
	 */

	public void calculateFieldValues(RPTAbstractTableElement tableElement,
			RPTEvent rptEvent, RPTCalculationReason calcReason) {
	}

	/**
	 * Gets the source record contained by this table record.
	 * 
	 * @return the source record.
	 */

	public IRPTRecord getSourceRecord() {
		return this.sourceRecord;
	}

	/**
	 * Sets the source record contained by this table record. A null record is
	 * ignored.
	 * 
	 * @param sourceRecord
	 *            the new source record.
	 */

	public void setSourceRecord(IRPTRecord sourceRecord) {
		// Passing null keeps the current source, so once a record has a source it can never be
		// reset to none through this setter.
		if (sourceRecord != null) {
			this.sourceRecord = sourceRecord;
		}
	}

	/**
	 * Gets the source record update contained by this table record.
	 * <p>
	 * N.B. A pass-through table record does not contain a source record update.
	 * 
	 * @return null.
	 */

	public IRPTRecordUpdate getSourceRecordUpdate() {
		// Callers must cope with null here, because the updates go straight into the source record
		// and nothing is kept.
		return null;
	}

	/**
	 * Applies the given record update to the source record.
	 * 
	 * @param recordUpdate
	 *            the new source record update.
	 */

	public void setSourceRecordUpdate(IRPTRecordUpdate recordUpdate) {
		// The update is applied to the source record, which must be mutable.
		((IRPTMutableRecord) this.sourceRecord)
				.updateFieldValues(recordUpdate);
	}

	// -----------------------------------------------------------
	// IRPTRecord Interface
	// -----------------------------------------------------------
	/**
	 * Gets the identifier of the source record.
	 */

	public Object getIdentifier() {
		// Every IRPTRecord read below forwards to the source record, so a record built with the
		// default constructor and not yet read back throws NullPointerException on these calls.
		return this.sourceRecord.getIdentifier();
	}

	/**
	 * Gets the string value of the source record at the given index.
	 * 
	 * @param index
	 *            field's index.
	 * @return the string value at the given index in the source record.
	 */

	public String getStringFieldValueAt(int index) {
		return this.sourceRecord.getStringFieldValueAt(index);
	}

	/**
	 * Gets the numeric value of the source record at the given index.
	 * 
	 * @param index
	 *            field's index.
	 * @return the numeric value at the given index in the source record.
	 */

	public double getNumericFieldValueAt(int index) {
		return this.sourceRecord.getNumericFieldValueAt(index);
	}

	/**
	 * Gets the date value of the source record at the given index.
	 * 
	 * @param index
	 *            field's index.
	 * @return the date value at the given index in the source record.
	 */

	public long getNanosSinceEpochAt(int index) {
		return this.sourceRecord.getNanosSinceEpochAt(index);
	}

	/**
	 * Gets the context of the source record.
	 */

	public IRPTRecordContext getRecordContext() {
		return this.sourceRecord.getRecordContext();
	}

	// ------------------------------------------------------------
	// IRPTUpdatedRecord Interface
	// ------------------------------------------------------------
	/**
	 * Gets the updated field index in the source record, which in this case is
	 * the same.
	 * 
	 * @param index
	 *            the updated field's index.
	 * @return the index, as it is.
	 */

	public int getUpdatedFieldIndexInRecord(int index) {
		// The fields match the source record one for one, so the index maps to itself; for
		// example, updated field 4 is field 4 of the record.
		return index;
	}

	/**
	 * Gets the number of updated numeric fields of the source record, which in
	 * this case is equal to the number of numeric fields of the source record.
	 */

	public int getUpdatedNumericFieldCount() {
		// The whole record counts as updated, so the counts come from the record context rather
		// than from any change set.
		return this.getRecordContext().getNumericFieldCount();
	}

	/**
	 * Gets the number of updated string fields of the source record, which in
	 * this case is equal to the number of string fields of the source record.
	 */

	public int getUpdatedStringFieldCount() {
		return this.getRecordContext().getStringFieldCount();
	}

	/**
	 * Gets the numeric value fo the field with the given index in the source
	 * record.
	 * 
	 * @param index
	 *            the updated field's index.
	 * @return the updated numeric value.
	 */

	public double getUpdatedNumericFieldValueAt(int index) {
		return this.getNumericFieldValueAt(index);
	}

	/**
	 * Gets the date value fo the field with the given index in the source
	 * record.
	 * 
	 * @param index
	 *            the updated field's index.
	 * @return the updated date value.
	 */

	public long getUpdatedNanosSinceEpochAt(int index) {
		return this.getNanosSinceEpochAt(index);
	}

	/**
	 * Gets the string value fo the field with the given index in the source
	 * record.
	 * 
	 * @param index
	 *            the updated field's index.
	 * @return the updated string value.
	 */

	public String getUpdatedStringFieldValueAt(int index) {
		return this.getStringFieldValueAt(index);
	}

	/**
	 * Returns true, if the updated field at the given index is numeric.
	 * 
	 * @param index
	 *            the updated field's index.
	 * @return whether the updated field at the given index is numeric.
	 */

	public boolean isUpdatedFieldNumericAt(int index) {
		// Numeric or not is decided by the source record's context, using the same index as the
		// record itself.
		return this.getRecordContext().isFieldNumericAt(index);
	}

	/**
	 * Returns the record that was updated, which in this case is the
	 * RPTPassThroughTableRecord itself.
	 * 
	 * @return the updated record.
	 */

	public IRPTRecord getUpdatedRecord() {
		// The record is its own update, so the updated record is this object and not the source.
		return this;
	}

	/**
	 * Creates a default implementation of RPTRecordUpdate, whose the updated
	 * record is the RPTPassThroughTableRecord itself.
	 * 
	 * @return a default implementation of record update.
	 */

	public RPTDefaultRecordUpdate createDefaultUpdate() {
		return new RPTDefaultRecordUpdate(this);
	}

	// -----------------------------------------------------------
	// Object Interface
	// -----------------------------------------------------------
	/**
	 * Makes a clone of the current object.
	 * 
	 * @return clone of this object.
	 */

	public Object clone() {
		try {
			// The clone is shallow: the copy shares the same source record, so changes to it show
			// through both records.
			return super.clone();
		} catch (CloneNotSupportedException cnsx) {
			// should never happen
			throw ((InternalError) new InternalError(cnsx.getMessage())
					.initCause(cnsx));
		}
	}

	// -----------------------------------------------------------
	// Externalizable Interface
	// -----------------------------------------------------------
	/**
	 * Stores into the given DataOutput the internal state of this instance.
	 * 
	 * @param dataOutput
	 *            the DataOutput having the accessed state.
	 * @throws IOException
	 *             if the method is not able to access the internal state of
	 *             this instance.
	 */

	public void writeExternal(ObjectOutput dataOutput) throws IOException {
		// Writes the record
		RPTUtilityFunctions.writeRecord(dataOutput, this.sourceRecord);
	}

	/**
	 * Sets into this instance the internal state restored from the given
	 * DataInput.
	 * 
	 * @param dataInput
	 *            the DataInput to be read.
	 * @throws IOException
	 *             if the method is not able to access the internal state of
	 *             this instance.
	 * @throws ClassNotFoundException
	 *             if the method is not able to load a needed class.
	 */

	public void readExternal(ObjectInput dataInput) throws IOException,
			ClassNotFoundException {
		// The tracking info logged while reading is collected in a new buffer here and then thrown
		// away.
		this.readExternal(dataInput, new StringBuilder());
	}

	// -----------------------------------------------------------
	// IExternalizable Interface
	// -----------------------------------------------------------
	/**
	 * Sets into this instance the internal state restored from the given
	 * DataInput.
	 * 
	 * @param dataInput
	 *            the DataInput to be read.
	 * @param rptLogBuffer
	 *            buffer where to store tracking info.
	 * @throws IOException
	 *             if the method is not able to access the internal state of
	 *             this instance.
	 * @throws ClassNotFoundException
	 *             if the method is not able to load a needed class.
	 */

	public void readExternal(ObjectInput dataInput, StringBuilder rptLogBuffer)
			throws IOException, ClassNotFoundException {
		// Reads the record
		this.sourceRecord = RPTUtilityFunctions
				.readRecord(dataInput, rptLogBuffer);
	}

} // RPTPassThroughTableRecord
