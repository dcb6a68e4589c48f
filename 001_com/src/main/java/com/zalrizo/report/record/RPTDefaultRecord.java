/*
 * Holds one report record as an identifier plus two flat arrays: long slots for numeric fields and
 * String slots for text fields. An RPTRecordContext maps each field index to its slot and gives
 * the field's type. Numeric slots keep raw bits: nanosecond fields store the nanos long directly,
 * and other numeric fields store a double's bit pattern via ValueBits, so every numeric accessor
 * checks the field type before encoding or decoding. Values arrive by copying another record or by
 * applying an update, both through the context's source field mapping, which skips fields this
 * context lacks. The record writes itself to a compact stream layout, optionally limited to a
 * subset of fields, and reads that layout back.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.fields.processor.IRPTFieldProcessorRuleContainer;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.IMutableRecord;
import com.zalrizo.util.IRecordUpdate;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.MemoryMonitor;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.ValueBits;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Arrays;

public class RPTDefaultRecord implements IRPTMutableRecord, IDebugStringProvider, IExternalizable, IMutableRecord, IValueFiller, Serializable, Cloneable{

	private static final long serialVersionUID = -2793747949886367613L;

	/**
	 * setIdentifier rejects null, but the protected array constructor and readExternal assign this
	 * field directly; it takes part in equals and is the only input to hashCode.
	 */
	protected Object identifier_;
	
	/**
	 * One slot per numeric field, indexed by the context's numeric slot index rather than the
	 * field index; each slot holds either nanos or double bits, depending on the field type.
	 */
	protected long[] longValues_;

	/**
	 * One slot per string field, indexed by the context's string slot index.
	 */
	protected String[] stringValues_;
	
	/**
	 * Not serialized, so readExternal leaves it as it was, and a record from the default
	 * constructor has none until setRecordContext is called.
	 */
	protected transient RPTRecordContext context_; 

	/**
	 * Leaves identifier, arrays and context unset; readExternal fills identifier and arrays later,
	 * but the context must still be set separately before any field access.
	 */
	public RPTDefaultRecord() {
		if(MemoryMonitor.EXTENDED_MEMORY_DEBUGGING) {
			if(GlobalSystem.getDiagnosticsCenter() != null) {
				GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(this);
			}
		}
	}

	/**
	 * Adopts the given arrays as they are and sets no context, so context_ stays null until
	 * setRecordContext is called.
	 */
	protected RPTDefaultRecord(Object identifier, long[] longValues, String[] stringValues) {
		if(MemoryMonitor.EXTENDED_MEMORY_DEBUGGING) {
			if(GlobalSystem.getDiagnosticsCenter() != null) {
				GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(this);
			}
		}
		identifier_ = identifier;
		longValues_ = longValues;
		stringValues_ = stringValues;
	}
	
	public RPTDefaultRecord(Object identifier, IRPTRecordContext context) {
		this(identifier, context, (IRPTRecord) null);
	}
	
	/**
	 * Copy constructor
	 * @param source source {@link IRPTRecord} to copy the field values 
	 */
	public RPTDefaultRecord(IRPTRecord source) {
		this(source.getIdentifier(), source.getRecordContext(), source);
	}
	
	/**
	 * Copy constructor with a different context allowing for field index transformations
	 * @param newContext
	 * @param source
	 */
	public RPTDefaultRecord(IRPTRecordContext newContext, IRPTRecord source) {
		this(source.getIdentifier(), newContext, source);
	}

	/**
	 * Copy constructor with a new identifier
	 * @param identifier new identifier
	 * @param source source {@link IRPTRecord} to copy values from
	 */
	public RPTDefaultRecord(Object identifier, IRPTRecord source) {
		this(identifier, source.getRecordContext(), source);
	}
	
	/**
	 * The order matters: prepare sizes the arrays from the context, so the context must be set
	 * first, and updateFieldValues clears before copying, so a null source leaves every field in
	 * the cleared state.
	 */
	public RPTDefaultRecord(Object identifier, IRPTRecordContext context, IRPTRecord source) {
		if(MemoryMonitor.EXTENDED_MEMORY_DEBUGGING) {
			if(GlobalSystem.getDiagnosticsCenter() != null) {
				GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(this);
			}
		}
		setRecordContext(context);
		prepare();
		setIdentifier(identifier);
		updateFieldValues(source);
	}
	
	protected void setIdentifier(Object newIdentifier) {
		if(newIdentifier == null)
			throw new IllegalArgumentException("Identifier cannot be null");
		identifier_ = newIdentifier;
	}

	/**
	 * Resets the {@link IRPTRecordContext} for this object. 
	 * @param context the new context 
	 */
	public void setRecordContext(IRPTRecordContext context) {
		if(context == null)
			throw new IllegalArgumentException("Context cannot be null");
		// context_ is typed RPTRecordContext, which supplies the slot-index lookups used by every
		// accessor, so any other implementation is wrapped.
		if(context instanceof RPTRecordContext)
			context_ = (RPTRecordContext) context;
		else
			context_ = new RPTRecordContext(context); 
	}
	
	/**
	 * Allocates fresh arrays sized from the context's numeric and string field counts; any earlier
	 * values are dropped.
	 */
	protected void prepare() {
		longValues_ = ArrayUtilityFunctions.longArray(context_.getNumericFieldCount());
		stringValues_ = ArrayUtilityFunctions.stringArray(context_.getStringFieldCount());
	}
	
	
	@Override
	public void updateFieldValues(IRPTRecord source) {
		// Copying from itself would first clear the arrays and then copy the cleared values back,
		// so self-copy returns early.
		if (source == this) return;
		updateFieldValues(source, true);
	}

	protected void updateFieldValues(IRPTRecord source, boolean clear) {
		if(clear) clearAllValues();
		if(source != null) {
			// Records of this class may take the direct array-copy path; any other IRPTRecord goes
			// field by field.
			if(source instanceof RPTDefaultRecord) copyValuesFrom((RPTDefaultRecord) source);
			else copyValuesFrom(source);
		}
	}
	
	/**
	 * Long.MIN_VALUE in each numeric slot and null in each string slot form the cleared state that
	 * unmapped fields keep after a copy.
	 */
	protected void clearAllValues() {
		Arrays.fill(longValues_, Long.MIN_VALUE);
		Arrays.fill(stringValues_, null);
	}

	@Override
	public boolean updateFieldValues(IRPTRecordUpdate source) {
		int i, l, j;
		boolean result = false;
		// The update lists its numeric and string changes as one sequence of l entries, each
		// naming its field index in the source context.
		l = source.getUpdatedNumericFieldCount() + source.getUpdatedStringFieldCount(); 
		IRPTRecordContext context = source.getRecordContext();
		// sourceMapping turns a source field index into this record's field index, or into a
		// negative value when this context has no such field.
		int[] sourceMapping = context_.getSourceFieldMapping(context);
		for(i = 0; i < l; i++) {
			j = sourceMapping[source.getUpdatedFieldIndexInRecord(i)];
			if(j >= 0) {
				// Set as soon as any entry maps here, whether or not the stored value changes; if
				// every updated field maps to -1, nothing is written and false is returned.
				result = true;
				if(source.isUpdatedFieldNumericAt(i)) {
					setNumericFieldValueAt(source.getUpdatedNumericFieldValueAt(i), j);
				} else {
					setStringFieldValueAt(source.getUpdatedStringFieldValueAt(i), j);
				}
			}
		}
		return result;
	}

	@Override
	public void updateFieldValues(IRecordUpdate source) {
		if (source instanceof IRPTRecordUpdate)  {
			updateFieldValues((IRPTRecordUpdate) source);
		}
		else {
			throw new IllegalArgumentException("Only IRPTRecordUpdate can be an argument for now");
		}
		
	}

	@Override
	public Object getIdentifier() {
		return identifier_;
	}
	
	@Override
	public String getStringFieldValueAt(int aIndex) {
		return stringValues_[context_.getStringFieldValueIndexAt(aIndex)];
	}

	@Override
	public boolean setStringFieldValueAt(String newStringValue, int aIndex) {
		int i = context_.getStringFieldValueIndexAt(aIndex);
		String oldValue = stringValues_[i]; 
		stringValues_[i] = newStringValue;
		// Null-safe change test: null over null or an equal string gives false, and null over a
		// value gives true.
		return (newStringValue != null && !newStringValue.equals(oldValue)) || (newStringValue == null && oldValue != null);
	}

	@Override
	public double getNumericFieldValueAt(int aIndex) {
		// The slot's bits are decoded according to the field type, so a nanosecond field and a
		// double field holding the same bits read back as different numbers.
		long rawValue = longValues_[context_.getNumericFieldValueIndexAt(aIndex)];
		if (Value.isNanosRepresentation(context_.getFieldTypeAt(aIndex)))
			return ValueBits.nanosToDouble(rawValue);
		else
			return ValueBits.longBitsToDouble(rawValue);
	}

	@Override
	public boolean setNumericFieldValueAt(double newNumericValue, int aIndex) {
		int i = context_.getNumericFieldValueIndexAt(aIndex);
		long oldBits = longValues_[i];
		long newBits;
		if (Value.isNanosRepresentation(context_.getFieldTypeAt(aIndex)))
			newBits = ValueBits.doubleToNanos(newNumericValue);
		else
			newBits = ValueBits.doubleToLongBits(newNumericValue);
		longValues_[i] = newBits;
		// The change test compares the encoded bits, not the doubles.
		return (oldBits != newBits);
	}

	@Override
	public long getNanosSinceEpochAt(int aIndex) {
		// Only nanosecond-typed fields are accepted; the raw slot is returned with no conversion.
		RPTRecordDefaultMethodUtil.checkNanosType(context_, aIndex);
		return longValues_[context_.getNumericFieldValueIndexAt(aIndex)];
	}
	
	@Override
	public boolean setNanosSinceEpochAt(long nanos, int aIndex) {
		RPTRecordDefaultMethodUtil.checkNanosType(context_, aIndex);
		int i = context_.getNumericFieldValueIndexAt(aIndex);
		long oldValue = longValues_[i];
		long newValue = nanos;
		longValues_[i] = newValue;
		return (oldValue != newValue);
	}

	@Override
	public int getFieldCount() {
		return getRecordContext().getFieldCount();
	}

	@Override
	public double getNumericFieldValue(Object aFieldId) {
		return RPTUtilityFunctions.getNumericFieldValueFromRecord(this, aFieldId);
	}

	@Override
	public String getStringFieldValue(Object aFieldId) {
		return RPTUtilityFunctions.getStringFieldValueFromRecord(this, aFieldId);
	}

	@Override
	public boolean getBooleanFieldValue(Object fieldIdentifier) {
		return RPTUtilityFunctions.getBooleanFieldValueFromRecord(this, fieldIdentifier);
	}

	@Override
	public char getCharFieldValue(Object fieldIdentifier) {
		return RPTUtilityFunctions.getCharFieldValueFromRecord(this, fieldIdentifier);
	}

	@Override
	public long getTimeFieldValue(Object fieldIdentifier) {
		return RPTUtilityFunctions.getTimeFieldValueFromRecord(this, fieldIdentifier);
	}

	@Override
	public boolean getBooleanFieldValueAt(int index) {
		// The boolean, char and time views are all derived from the decoded double.
		return RPTUtilityFunctions.convertNumericValueToBoolean(getNumericFieldValueAt(index));
	}

	@Override
	public char getCharFieldValueAt(int index) {
		return RPTUtilityFunctions.convertNumericValueToChar(getNumericFieldValueAt(index));
	}

	@Override
	public long getTimeFieldValueAt(int index) {
		return RPTUtilityFunctions.convertNumericValueToTime(getNumericFieldValueAt(index));
	}

	
	@Override
	public boolean isFieldNumeric(Object aFieldId) {
		return RPTUtilityFunctions.isFieldNumeric(this, aFieldId);
	}
	
	@Override
	public boolean isFieldNumericAt(int aIndex) {
		return getRecordContext().isFieldNumericAt(aIndex);
	}

	@Override
	public int getFieldTypeAt(int index) {
		return getRecordContext().getFieldTypeAt(index);
	}

	@Override
	public int getFieldType(Object aFieldId) {
		return getFieldTypeAt(getFieldIndex(aFieldId));
	}
	
	@Override
	public int getFieldIndex(Object aFieldId) {
		return getRecordContext().getFieldIndex(aFieldId);
	}

	@Override
	public Object getFieldIdentifierAt(int aIndex) {
		return getRecordContext().getFieldIdentifierAt(aIndex);
	}

	@Override
	public IRPTRecordContext getRecordContext() {
		return context_;
	}


	/**
	 * Cloning the record does not clone the context!
	 * @return a new cloned instance
	 */
	@Override
	public Object clone() {
		try {
			// super.clone copies fields shallowly, so the identifier and the context are shared
			// with the original.
			RPTDefaultRecord result = (RPTDefaultRecord)super.clone();
			if(MemoryMonitor.EXTENDED_MEMORY_DEBUGGING) {
				if(GlobalSystem.getDiagnosticsCenter() != null) {
					GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(result);
				}
			}
			// Fresh arrays keep later writes on either record from reaching the other; the String
			// elements can be shared because strings are immutable.
			result.longValues_ = longValues_ != null ? longValues_.clone() : null;
			result.stringValues_ = stringValues_ != null ? stringValues_.clone() : null;
			return result;
		} catch (CloneNotSupportedException e) {
			throw (InternalError) new InternalError(e.getMessage()).initCause(e);
		}
	}

	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		writeExternal(out, null);
	}

	/**
	 * Stream layout: identifier object, short numeric count, that many longs, short string count,
	 * then that many strings; readExternal reads the same layout.
	 */
	public void writeExternal(ObjectOutput out, RPTRecordExternalizationHelper helper) throws IOException {
		out.writeObject(identifier_);
		
		int numeric_field_count = longValues_.length;
		int string_field_count = stringValues_.length;
		
		int[] numFields = null;
		int[] strFields = null;
		
		// numFields and strFields map each slot back to its record field index, or to -1 when the
		// helper's limited index for that field is negative, and each excluded field lowers the
		// written count by one; if field 2 sits in numeric slot 1 and is excluded, slot 1 holds -1
		// and is skipped.
		if (helper != null) {
			numFields = new int[numeric_field_count];
			strFields = new int[string_field_count];
	
			int field_count = numeric_field_count + string_field_count;
			int j;
			boolean is_allowed;
			for(int i = 0; i < field_count;i++){
				j = helper.getCachedLimitedFieldIndex(i);
				is_allowed = j >= 0;
				if(isFieldNumericAt(i)){
					numFields[context_.getNumericFieldValueIndexAt(i)] = is_allowed?i:-1;					
				}
				else{									
					strFields[context_.getStringFieldValueIndexAt(i)] = is_allowed?i:-1;	
				}				
				if(!is_allowed){
					if(isFieldNumericAt(i)){
						--numeric_field_count;
					}
					else{
						--string_field_count;
					}
				}
			}
		}
		// A field processor rule can only come from the helper's limited context, so whenever
		// fpRule is set, numFields and strFields have been built and their field indices can be
		// used below.
		IRPTRecordContext cxt = helper != null ? helper.getLimitedRecordContext() : null;
		IRPTFieldProcessorRule fpRule = null;
		if (cxt instanceof IRPTFieldProcessorRuleContainer) {
			fpRule = ((IRPTFieldProcessorRuleContainer)cxt).getFieldProcessorRule();
		}
		if (fpRule != null) {
			// The rule is updated for this record's context before any adjusted value is
			// requested.
			fpRule.updateForContext(getRecordContext());
		}
		out.writeShort(numeric_field_count);
		long value;
		for (int i=0; i<longValues_.length; ++i) {			
			if(numFields == null || numFields[i] >= 0){
				value = longValues_[i];
				if (fpRule != null) {
					// With a rule, the written long is the rule's adjusted value instead of the
					// stored bits, encoded the same way as storage, according to the field type.
					if (Value.isNanosRepresentation(context_.getFieldTypeAt(numFields[i]))) {
						value = fpRule.getAdjustedNanosSinceEpoch(this, numFields[i]);
					} else {
						value = ValueBits.doubleToLongBits(fpRule.getAdjustedNumericFieldValue(this, numFields[i]));
					}
				}
				out.writeLong(value);
			}
		}
		out.writeShort(string_field_count);
		for (int i=0; i<stringValues_.length; ++i) {			
			if(strFields == null || strFields[i] >= 0){
				// Strings are likewise replaced by the rule's adjusted value when a rule is
				// present.
				UtilityFunctions.writeString(out, fpRule != null ? fpRule.getAdjustedStringFieldValue(this, strFields[i]) : stringValues_[i]);
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		readExternal(in, new StringBuilder());
	}

	@Override
	public void readExternal(ObjectInput in, StringBuilder sb)
			throws IOException, ClassNotFoundException {
		// Only the identifier and the arrays are restored; the array sizes come from the stream,
		// not from any context.
		identifier_ = in.readObject();
		
		// Counts are read as shorts, matching the writeShort calls in writeExternal.
		int fieldCount = in.readShort();
		longValues_ = new long[fieldCount];
		for (int i=0; i<fieldCount; ++i) {
			longValues_[i] = in.readLong();
		}
		fieldCount = in.readShort();
		stringValues_ = new String[fieldCount];
		if (fieldCount > 0) {
			for (int i=0; i<fieldCount; ++i) {
				stringValues_[i] = UtilityFunctions.readString(in, sb);
			}
		}
	}
	
	@Override
	public String toString() {
		return toString(1);
	}
	
	@Override
	public String toString(int indentLevel) {
		return toString(indentLevel, null);
	}

	protected String toString(int indentLevel, Object indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(UtilityFunctions.getObjectClassName(this));
		// Level 0 yields just the class name; level 2 passes true to the text generator.
		if (indentLevel != 0) {
			sb.append("[");
			sb.append(RPTUtilityFunctions.generateRecordTextRepresentation(this, indent, indentLevel == 2));
			sb.append("]");
		}
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof RPTDefaultRecord)) {
			return false;
		}
		RPTDefaultRecord rcf = (RPTDefaultRecord)obj;
		// The context is not compared, so records with the same identifier and arrays are equal
		// even under different contexts.
		return UtilityFunctions.eq(this.identifier_, rcf.identifier_) && 
			   Arrays.equals(this.longValues_, rcf.longValues_) && 
			   Arrays.equals(this.stringValues_, rcf.stringValues_);
	}
	
	@Override
	public int hashCode() {
		// Uses only the identifier, which equals also compares; the context is left out as in
		// equals.
		return (identifier_ != null ? identifier_.hashCode() : 0);
	}

	private void copyValuesFrom(IRPTRecord src) {
		IRPTRecordContext ctx = src.getRecordContext();
		int field_count = ctx.getFieldCount();
		int j;
		int[] sourceMapping = context_.getSourceFieldMapping(ctx);
		for(int i = 0; i < field_count; i++ ) {
			// Fields this context lacks map to a negative index and are skipped, keeping their
			// current value.
			j = sourceMapping[i];
			if(j >= 0) {			
				if(ctx.isFieldNumericAt(i)) {
					// Nanosecond fields are copied as longs rather than through a double, which
					// cannot hold every large nanosecond count exactly.
					if (Value.isNanosRepresentation(ctx.getFieldTypeAt(i)))
						setNanosSinceEpochAt(src.getNanosSinceEpochAt(i), j);
					else
						setNumericFieldValueAt(src.getNumericFieldValueAt(i), j);
				} else {
					setStringFieldValueAt(src.getStringFieldValueAt(i), j);
				}
			}
		}
	}
	
	/**
	 * Copies with arraycopy when both records share the same context.
	 */
	private void copyValuesFrom(RPTDefaultRecord src) {
		IRPTRecordContext ctx = src.getRecordContext();
		// Identity, not equality, of the contexts chooses the fast path; copying the shorter of
		// the two lengths keeps arraycopy within bounds if the arrays differ in size.
		if (getRecordContext() ==  ctx) {
			System.arraycopy(src.longValues_, 0, longValues_, 0, Math.min(src.longValues_.length, longValues_.length));
			System.arraycopy(src.stringValues_, 0, stringValues_, 0, Math.min(src.stringValues_.length, stringValues_.length));
		} else 
			copyValuesFrom((IRPTRecord) src);
	}

	@Override
	public boolean fillValue(Object fieldIdentifier, Value value) {
		boolean result = false;
		IRPTRecordContext ctx = getRecordContext();
		int fidx = ctx.getFieldIndex(fieldIdentifier);
		// An unknown identifier gives a negative index; value is then left untouched and false is
		// returned.
		if (fidx >= 0) {
			value.setType(ctx.getFieldTypeAt(fidx));
			if (ctx.isFieldNumericAt(fidx)) {
				value.setValue(getNumericFieldValueAt(fidx));
			} else {
				value.setValue(getStringFieldValueAt(fidx));
			}
			result = true;
		}
		return result;
	}
	
}
