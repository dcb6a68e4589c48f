/*
 * Common base for table fields. It keeps the metadata, caches whether the metadata's type has a
 * numeric form, and supplies defaults: no field dependencies, no source record dependency and
 * calculation mode 0.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.table.IRPTTableField;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.value.Value;

/**
 * Basic table field implementation.
 * 
 */
public abstract class RPTTableFieldBase<MetaData extends IRPTTableFieldMetaData> implements IRPTTableField {

	private MetaData fieldMetaData;
	private boolean numeric;

	public RPTTableFieldBase(IRPTTableFieldMetaData fieldMetaData) {
		// The cast is unchecked; subclasses that need a specific metadata type verify it
		// themselves.
		setFieldMetaData((MetaData) fieldMetaData);
	}

	public MetaData getFieldMetaData() {
		return fieldMetaData;
	}

	protected void setFieldMetaData(MetaData fieldMetaData) {
		if (fieldMetaData == null) {
			throw new IllegalArgumentException("Field metadata cannot be null");
		}
		this.fieldMetaData = fieldMetaData;
		// Recomputed whenever metadata is set, so isNumeric always follows the current type.
		this.numeric = Value.canHaveNumericRepresentation(getType());
	}

	public final int getType() {
		return fieldMetaData.getType();
	}

	public final Object getIdentifier() {
		return fieldMetaData.getIdentifier();
	}

	public boolean isNumeric() {
		return numeric;
	}

	/** returns the empty array. */
	public Object[] getDependencies(final RPTTableElementSpec override) {
		return NO_FIELD_DEPENDENCIES;
	}

	/** Returns no source record dependency. */
	public Object getSourceRecordDependency(final RPTTableElementSpec override) {
		return NO_SOURCE_FIELD_DEPENDENCY;
	}

	public int getCalculationMode() {
		return 0;
	}

	@Override
	public Object clone() {
		try {
			// Makes a shallow copy; subclasses with per-instance state replace that state after
			// calling this. On failure it logs the error and returns null.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			GlobalSystem.getLogFacility().error().write(e);
			return null;
		}
	}
}
