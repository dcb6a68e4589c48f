/*
 * Collects the changed field values of one record into reusable arrays and exposes them through a
 * single live IRPTRecordUpdate view. Numeric and string values sit in separate slot arrays, filled
 * in the order fields are first set, while recordIndexMap ties each record field index to its
 * slot. The view numbers updated fields with one combined index: numeric slots come first, then
 * string slots offset by the numeric count. Typical use is the constructor or setRecordContext,
 * then start, then setters, fill or addFieldValues, and finally finish or finishAndClone.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.util.fields.IRPTLightFieldChanges;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.value.ValueBits;

import java.util.Arrays;

public class RPTRecordUpdateBuilder<ContextType extends IRPTRecordContext> {
	private Object recordIdentifier;
	private IRPTRecord updatedRecord;
	private ContextType recordContext;

	/**
	 * Number of numeric slots in use; also the offset where string slots begin in the view's
	 * combined index.
	 */
	private int updatedNumericFieldCount;
	private int updatedStringFieldCount;
	private int[] numericFieldIndexes = EmptyArrays.INT_ARRAY;
	private double[] numericFieldValues = EmptyArrays.DOUBLE_ARRAY;
	private int[] stringFieldIndexes = EmptyArrays.INT_ARRAY;
	private String[] stringFieldValues = EmptyArrays.STRING_ARRAY;
	/**
	 * For each record field index, the slot holding its value in the numeric or string arrays
	 * matching that field's type, or -1 when the field is not set in this update; sized to the
	 * context's total field count.
	 */
	private int[] recordIndexMap = EmptyArrays.INT_ARRAY;
	
	/**
	 * One view object per builder: finish always returns this same instance, so later setter calls
	 * show through it.
	 */
	private final IRPTRecordUpdate update = new Update();

	public RPTRecordUpdateBuilder(ContextType context) {
		setRecordContext(context);
	}
	
	public IRPTRecordUpdate finish() {
		return update;
	}

	/**
	 * Unlike finish, returns a new RPTDefaultRecordUpdate object on each call, constructed from
	 * the live view.
	 */
	public RPTDefaultRecordUpdate finishAndClone() {
		return update.createDefaultUpdate();
	}
	
	private final class Update implements IRPTRecordUpdate {
		@Override
		public final IRPTRecordUpdate clone() {
			return new RPTDefaultRecordUpdate(this);
		}

		@Override
		public final Object getIdentifier() {
			return RPTRecordUpdateBuilder.this.getIdentifier();
		}

		@Override
		public final IRPTRecordContext getRecordContext() {
			return RPTRecordUpdateBuilder.this.getRecordContext();
		}

		@Override
		public final int getUpdatedFieldIndexInRecord(int index) {
			return RPTRecordUpdateBuilder.this.getUpdatedFieldIndexInRecord(index);
		}

		@Override
		public final int getUpdatedNumericFieldCount() {
			return RPTRecordUpdateBuilder.this.getUpdatedNumericFieldCount();
		}

		@Override
		public final double getUpdatedNumericFieldValueAt(int index) {
			return RPTRecordUpdateBuilder.this.getUpdatedNumericFieldValueAt(index);
		}

		@Override
		public long getUpdatedNanosSinceEpochAt(int field) {
			// Reads the numeric value at the combined index and converts it through
			// ValueBits.doubleToNanos; no separate nanosecond storage exists.
			return ValueBits.doubleToNanos(getUpdatedNumericFieldValueAt(field));
		}
		
		@Override
		public final IRPTRecord getUpdatedRecord() {
			return RPTRecordUpdateBuilder.this.getUpdatedRecord();
		}

		@Override
		public final int getUpdatedStringFieldCount() {
			return RPTRecordUpdateBuilder.this.getUpdatedStringFieldCount();
		}

		@Override
		public final String getUpdatedStringFieldValueAt(int index) {
			return RPTRecordUpdateBuilder.this.getUpdatedStringFieldValueAt(index);
		}

		@Override
		public final boolean isUpdatedFieldNumericAt(int index) {
			return RPTRecordUpdateBuilder.this.isUpdatedFieldNumericAt(index);
		}

		@Override
		public RPTDefaultRecordUpdate createDefaultUpdate() {
			return new RPTDefaultRecordUpdate(this);
		}

		@Override
		public final String toString() {
			// Example output: Id: 7 numeric fields: [price=1.5] string fields: [name=abc]; field
			// names are looked up in the context by record index.
			StringBuilder s = new StringBuilder();

			s.append("Id: ").append(getIdentifier());

			s.append(" numeric fields: [");
			for (int i = 0; i < updatedNumericFieldCount; i++) {
				if (i > 0) {
					s.append(", ");
				}

				s.append(getRecordContext().getFieldIdentifierAt(numericFieldIndexes[i]));
				s.append("=").append(numericFieldValues[i]);
			}

			s.append("]");

			s.append(" string fields: ").append("[");
			for (int i = 0; i < updatedStringFieldCount; i++) {
				if (i > 0) {
					s.append(", ");
				}

				s.append(recordContext.getFieldIdentifierAt(stringFieldIndexes[i]));
				s.append("=").append(stringFieldValues[i]);
			}

			s.append("]");

			return s.toString();
		}
	}

	/**
	 * Should run before each new update: the setters treat any map entry >= 0 as an already
	 * allocated slot, so leftover entries would send writes into old slots.
	 */
	public final RPTRecordUpdateBuilder<ContextType> start() {
		recordIdentifier = null;
		updatedRecord = null;
		updatedStringFieldCount = 0;
		updatedNumericFieldCount = 0;
		Arrays.fill(numericFieldValues, Double.NaN);
		Arrays.fill(stringFieldValues, null);
		Arrays.fill(recordIndexMap, -1);
		return this;
	}

	/**
	 * fieldIndexInRecord must be a numeric field of the current context and below the map length,
	 * otherwise the array access throws.
	 */
	public final RPTRecordUpdateBuilder<ContextType> setNumericFieldValueAt(double value, int fieldIndexInRecord) {
		int index = recordIndexMap[fieldIndexInRecord];
		// First write to this field appends a slot. Example after start: field 5 gets slot 0 and
		// field 2 gets slot 1; a second write to field 5 overwrites slot 0 without raising the
		// count.
		if (index < 0) {
			index = updatedNumericFieldCount;
			recordIndexMap[fieldIndexInRecord] = index;
			updatedNumericFieldCount++;
		}
		numericFieldIndexes[index] = fieldIndexInRecord;
		numericFieldValues[index] = value;
    	return this;
	}

	public final RPTRecordUpdateBuilder<ContextType> setNumericFieldValue(double value, Object fieldIdentifier) {
		final int fieldIndexInRecord = recordContext.getFieldIndex(fieldIdentifier);
		return setNumericFieldValueAt(value, fieldIndexInRecord);
	}
	
	public final double getNumericFieldValueByRecordIndex(int index) {
		final int i = recordIndexMap[index];
		if (i >= 0) {
			return numericFieldValues[i];
		}
		// NaN means the field has not been set since start.
		return Double.NaN;
	}

	public final RPTRecordUpdateBuilder<ContextType> setRecordContext(ContextType context) {
		// Same context instance: arrays, counts and pending values are kept as they are.
		if (getRecordContext() == context) {
			return this;
		}
		
		final int updatedNumericFieldCount = context.getNumericFieldCount();
		int[] numericFieldIndexes = this.numericFieldIndexes;
		double[] numericFieldValues = this.numericFieldValues;
		// Arrays only grow, never shrink; the index and value arrays are replaced together so
		// their lengths stay equal.
		if (numericFieldIndexes.length < updatedNumericFieldCount) {
			numericFieldIndexes = new int[updatedNumericFieldCount];
			numericFieldValues = new double[updatedNumericFieldCount];
		}
		
		final int updatedStringFieldCount = context.getStringFieldCount();
		int[] stringFieldIndexes = this.stringFieldIndexes;
		String[] stringFieldValues = this.stringFieldValues;
		if (stringFieldIndexes.length < updatedStringFieldCount) {
			stringFieldIndexes = new int[updatedStringFieldCount];
			stringFieldValues = new String[updatedStringFieldCount];
		}

		int[] recordIndexMap = this.recordIndexMap;
		final int fieldCount = updatedNumericFieldCount + updatedStringFieldCount;
		// A reused map keeps its entries; only a newly allocated map is filled with -1.
		if (recordIndexMap.length < fieldCount) {
			recordIndexMap = new int[fieldCount];
			Arrays.fill(recordIndexMap, -1);
		}
		
		// Fields are assigned only after every allocation, so the builder never holds a mix of old
		// and new arrays.
		this.recordContext = context;
		this.numericFieldIndexes = numericFieldIndexes;
		this.numericFieldValues = numericFieldValues;
		this.stringFieldIndexes = stringFieldIndexes;
		this.stringFieldValues = stringFieldValues;
		this.updatedStringFieldCount = 0;
		this.updatedNumericFieldCount = 0;
		this.recordIndexMap = recordIndexMap;
		
		return this;
    }

	public final RPTRecordUpdateBuilder<ContextType> setRecordIdentifier(Object recordIdentifier) {
    	this.recordIdentifier = recordIdentifier;
    	return this;
    }

	public final RPTRecordUpdateBuilder<ContextType> setUpdatedRecord(IRPTRecord updatedRecord) {
		this.updatedRecord = updatedRecord;
		return this;
    }

	public RPTRecordUpdateBuilder<ContextType> setStringFieldValueAt(String value, int fieldIndexInRecord) {
		// Same slot scheme as the numeric setter, but slots come from the string arrays and the
		// string count.
		int index = recordIndexMap[fieldIndexInRecord];
		if (index < 0) {
			index = updatedStringFieldCount;
			recordIndexMap[fieldIndexInRecord] = index;
			updatedStringFieldCount++;
		}
		stringFieldIndexes[index] = fieldIndexInRecord;
		stringFieldValues[index] = value;
		return this;
	}

	public final RPTRecordUpdateBuilder<ContextType> setStringFieldValue(String value, Object fieldIdentifier) {
		final int fieldIndexInRecord = recordContext.getFieldIndex(fieldIdentifier);
		return setStringFieldValueAt(value, fieldIndexInRecord);
	}

	public final String getStringFieldValueByRecordIndex(int index) {
		final int i = recordIndexMap[index];
		if (i >= 0) {
			return stringFieldValues[i];
		}
		// null means the field has not been set since start.
		return null;
	}

	public final Object getIdentifier() {
    	return recordIdentifier;
    }

	public final IRPTRecord getUpdatedRecord() {
		return updatedRecord;
    }

	public final ContextType getRecordContext() {
    	return recordContext;
    }

    public final int getUpdatedFieldIndexInRecord(int i) {
    	// Example: with 2 numeric slots, i=1 reads numericFieldIndexes[1] and i=3 reads
    	// stringFieldIndexes[1].
    	return (i < updatedNumericFieldCount) ? numericFieldIndexes[i] : stringFieldIndexes[i - updatedNumericFieldCount];
    }

    public final int getUpdatedNumericFieldCount() {
    	return updatedNumericFieldCount;
    }

    public final double getUpdatedNumericFieldValueAt(int i) {
    	// i is a combined index below the numeric count, which equals the numeric slot number.
    	return numericFieldValues[i];
    }

    public final int getUpdatedStringFieldCount() {
    	return updatedStringFieldCount;
    }

    public final String getUpdatedStringFieldValueAt(int i) {
    	// i is a combined index at or past the numeric count; with 2 numeric slots, i=2 reads
    	// string slot 0.
    	return stringFieldValues[i - updatedNumericFieldCount];
    }

	public final boolean isUpdatedFieldNumericAt(int i) {
		return i < updatedNumericFieldCount;
	}

	public void addFieldValues(IRPTRecordUpdate update) {
		final int updatedFieldCount = update.getUpdatedNumericFieldCount() + update.getUpdatedStringFieldCount();
		// Walks the other update's combined index; fields already set here are overwritten in
		// place and new ones get slots. The other update's record indexes must fit this builder's
		// context.
		for (int i = 0; i < updatedFieldCount; i++) {
			final int fieldIndexInRecord = update.getUpdatedFieldIndexInRecord(i);
			if (update.isUpdatedFieldNumericAt(i)) {
				setNumericFieldValueAt(update.getUpdatedNumericFieldValueAt(i), fieldIndexInRecord);
			} else {
				setStringFieldValueAt(update.getUpdatedStringFieldValueAt(i), fieldIndexInRecord);
			}
		}
	}

	/**
	 * Does not call start, so values set earlier stay unless start ran first.
	 */
	public final RPTRecordUpdateBuilder<ContextType> fill(IRPTLightFieldChanges changes, IRPTRecord record) {
		setRecordIdentifier(record.getIdentifier());
		setUpdatedRecord(record);
		final IRPTRecordContext context = record.getRecordContext();
		// Iterates the record's own context and uses its field indexes directly as this builder's
		// record indexes.
		final int fieldCount = context.getNumericFieldCount() + context.getStringFieldCount();
		for (int i = 0; i < fieldCount; i++) {
			// Only flagged fields are copied; the context's field type decides between the numeric
			// and string setter.
			if (changes.isFieldChangedAt(i)) {
				if (context.isFieldNumericAt(i)) {
					setNumericFieldValueAt(record.getNumericFieldValueAt(i), i);
				} else {
					setStringFieldValueAt(record.getStringFieldValueAt(i), i);
				}
			}
		}
		return this;
	}
}
