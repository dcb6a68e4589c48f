package com.zalrizo.report.record;

/**
 * This is a record builder class that is used to create or update records.
 * Provides similar methods set*FieldValue(value, Object) and set*FieldValueAt(value, int) as the methods in the RPTDefaultRecord class, 
 * but the values can be set via chained calls. 
 * Usage example, with a subclass implementing {@link #createRecord(IRPTRecordContext)}:
 * <pre>
 * RPTDefaultRecord record = 
 *    builder.start().setNumericFieldValue(1, "firstField").setNumericFieldValue(2, "secondField").setNumericFieldValueAt(3, 2).finish();
 * </pre>
 * The builder is stateful: as long as the record context is unchanged, the same record instance is reused
 * by subsequent {@link #start()} calls.
 */
public abstract class RPTRecordBuilder<RecordType extends RPTDefaultRecord, ContextType extends IRPTRecordContext> {

	private ContextType recordContext;
	private RecordType record; // null until created by start()
	
	public RPTRecordBuilder(ContextType recordContext) {
		setRecordContext(recordContext);
	}

	/**
	 * Prepares the builder by checking if a record instance is present and belongs to the current record context.
	 * Otherwise a new record is created. The record field values are then reset without copying from any source.
	 * @return itself. 
	 */
	public RPTRecordBuilder<RecordType, ContextType> start() {
		// The record is compared to the current context by identity, so an equal but distinct
		// context still forces a new record.
		if(record==null || record.getRecordContext()!=getRecordContext()) {
			recreateRecord();
		}
		// by default, no values are copied from the source
		record.updateFieldValues((IRPTRecord)null);
		return this;
	}
	
	public RecordType finish() {
		// The same instance is returned on every build with an unchanged context; a caller that
		// keeps it will see it overwritten by the next start().
		return record;
	}
	
	/*
	 *  "set" methods
	 */
	
	public RPTRecordBuilder<RecordType, ContextType> setIdentifier(Object identifier) {
		// All set and get methods require start() to have been called first; before that the
		// record is null.
		record.setIdentifier(identifier);
		return this;
	}

	/**
	 * Returns the built record's identifier object.
	 * 
	 * @return The object representing the identifier of the record.
	 */

	public final Object getIdentifier() {
		return record.getIdentifier();
	}

	public final RPTRecordBuilder<RecordType, ContextType> setNumericFieldValueAt(double value, int index) {
		record.setNumericFieldValueAt(value, index);
		return this;
	}
	
	public final RPTRecordBuilder<RecordType, ContextType> setNumericFieldValue(double value, Object identifier) {
		// The index comes from the builder's current context, which may differ from the record's
		// context if setRecordContext was called without a new start().
		return setNumericFieldValueAt(value,  recordContext.getFieldIndex(identifier));
	}


	public final double getNumericFieldValueAt(int index) {
		return record.getNumericFieldValueAt(index);
	}

	public final RPTRecordBuilder<RecordType, ContextType> setRecordContext(ContextType recordContext) {
		this.recordContext = recordContext;
		return this;
	}

	public final ContextType getRecordContext() {
		return recordContext;
	}
	
	public RPTRecordBuilder<RecordType, ContextType> setStringFieldValueAt(String value, int index) {
		record.setStringFieldValueAt(value, index);
		return this;
	}

	public final RPTRecordBuilder<RecordType, ContextType> setStringFieldValue(String value, Object identifier) {
		return setStringFieldValueAt(value,  recordContext.getFieldIndex(identifier));		
	}

	public final String getStringFieldValueAt(int index) {
		return record.getStringFieldValueAt(index);
	}
	
	/**
	 * Creates a new record instance and assigns it to the <code>record</code> field.
	 * The creation is done by calling {@link #createRecord(IRPTRecordContext)} method.
	 */
	protected final void recreateRecord() {
		record = createRecord(getRecordContext());
	}
	
	/**
	 * Sets <code>record</code> field to <code>null</code>.
	 */
	protected final void cleanRecord() {
		record = null;
	}
	
	/**
	 * A factory method used to create instances of the proper record class. 
	 * @param recordContext record context information.
	 * @return a new record instance for the given context.
	 */
	protected abstract RecordType createRecord(ContextType recordContext);
}
