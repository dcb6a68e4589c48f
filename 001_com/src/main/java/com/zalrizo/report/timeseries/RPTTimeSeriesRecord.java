/*
 * A time-series record holds one value per field of a time-series record context, split into a
 * numeric array and a string array. The context maps each field to a slot in one of the arrays:
 * common fields by field index, and entity fields by entity and field index. The public
 * constructors take a context, size both arrays in prepare, then fill them in updateFieldValues,
 * either with missing markers or by copying from another record whose fields are matched by
 * identifier. The context is transient, so externalization carries only the identifier and the two
 * arrays.
 */
package com.zalrizo.report.timeseries;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordDefaultMethodUtil;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public class RPTTimeSeriesRecord implements IRPTTimeSeriesRecord,IExternalizable {

	protected Object identifier_;
	/**
	 * Supplies every slot index used below, so each getter and setter needs it to be non-null.
	 */
	protected transient RPTTimeSeriesRecordContext context_;
	protected double[] doubleValues_;
	protected String[] stringValues_;

	public RPTTimeSeriesRecord() {
		
	}

	public RPTTimeSeriesRecord(Object identifier,RPTTimeSeriesRecordContext recordContext){
		this(identifier, recordContext, null);
	}
	
	/**
	 * Copy constructor that reuses the source record's identifier and context, so the copy has the
	 * same layout and every field is found.
	 */
	public RPTTimeSeriesRecord(IRPTTimeSeriesRecord toClone) {
		this(toClone.getIdentifier(), (IRPTTimeSeriesRecordContext) toClone.getRecordContext(), toClone);
	}
	
	
	
	public RPTTimeSeriesRecord(Object identifier,IRPTTimeSeriesRecordContext recordContext,IRPTTimeSeriesRecord initWith){
		this.identifier_ = identifier;
		// A context of another implementation is wrapped so that the slot-index methods used here
		// are available.
		this.context_ = recordContext instanceof RPTTimeSeriesRecordContext ?
				(RPTTimeSeriesRecordContext)recordContext :
					new RPTTimeSeriesRecordContext(recordContext);
		// Must run before updateFieldValues, which writes into the arrays that prepare allocates.
		prepare();
		updateFieldValues(initWith);
	}
	/**
	 * Adopts the given arrays as they are and leaves context_ null, so only toString and the
	 * whole-record methods work until a context is set.
	 */
	protected RPTTimeSeriesRecord(Object identifier,double[] doubleValues, String[] stringValues) {
		this.identifier_ = identifier;
		this.doubleValues_ = doubleValues;
		this.stringValues_ = stringValues;
	}
	protected void prepare() {
		doubleValues_ = new double[context_.getNumericFieldCount()];
		stringValues_ = new String[context_.getStringFieldCount()];
	}
	protected void updateFieldValues(IRPTTimeSeriesRecord toClone) {
		if(toClone == null) {
			// With no source, every numeric slot holds NaN and every string slot holds null, which
			// this class uses as "missing".
			Arrays.fill(doubleValues_, Double.NaN);
			Arrays.fill(stringValues_, null);
			return;
		}
		IRPTTimeSeriesRecordContext sourceContext = (IRPTTimeSeriesRecordContext) toClone.getRecordContext();
		IRPTRecordContext sourceCommon = sourceContext.getCommonRecordContext();
		IRPTRecordContext targetCommon = context_.getCommonRecordContext();
		// Common fields are matched by identifier, not by position: target field i is looked up in
		// the source's common context, and a negative index means the source lacks that field.
		int numFields = targetCommon.getNumericFieldCount() + targetCommon.getStringFieldCount();
		for(int i = 0; i < numFields; i++) {
			Object fieldId = targetCommon.getFieldIdentifierAt(i);
			int fIdx = sourceCommon.getFieldIndex(fieldId);
			if(fIdx >= 0) {
				if(targetCommon.isFieldNumericAt(i)){
					doubleValues_[context_.getCommonNumericFieldValueIndexAt(i)] = toClone.getCommonNumericFieldValueAt(fIdx);
				} else {
					stringValues_[context_.getCommonStringFieldValueIndexAt(i)] = toClone.getStringFieldValueAt(fIdx);
				}
			} else {
				if(targetCommon.isFieldNumericAt(i)){
					doubleValues_[context_.getCommonNumericFieldValueIndexAt(i)] = Double.NaN;
				} else {
					stringValues_[context_.getCommonStringFieldValueIndexAt(i)] = null;
				}
			}
		}
		// Entities are also matched by identifier. For example, if target entity 0 is "IBM" and
		// the source holds "IBM" at entity index 1, the values are read from source entity 1 into
		// target entity 0's slots.
		IRPTRecordContext sourceEntity = sourceContext.getEntityRecordContext();
		IRPTRecordContext targetEntity = context_.getEntityRecordContext();
		int entityCount = context_.getEntityCount();
		for(int i = 0; i < entityCount; i++) {
			Object entId = context_.getEntityIdentifierAt(i);
			int eIdx = sourceContext.getEntityIndex(entId);
			int numEntityFields = targetEntity.getNumericFieldCount() + targetEntity.getStringFieldCount();
			for(int j = 0; j < numEntityFields; j++) {
				Object fieldId = targetEntity.getFieldIdentifierAt(j);
				// An entity missing from the source has all its fields missing.
				int fIdx = eIdx < 0 ? -1 : sourceEntity.getFieldIndex(fieldId);
				if(fIdx >= 0) {
					if(targetEntity.isFieldNumericAt(j)) {
						doubleValues_[context_.getNumericFieldValueIndexAt(i, j)] = toClone.getEntityNumericFieldValueAt(eIdx, fIdx);
					} else {
						stringValues_[context_.getStringFieldValueIndexAt(i, j)] = toClone.getEntityStringFieldValueAt(eIdx,fIdx);
					}
				} else {
					if(targetEntity.isFieldNumericAt(j)){
						doubleValues_[context_.getNumericFieldValueIndexAt(i, j)] = Double.NaN;
					} else {
						stringValues_[context_.getStringFieldValueIndexAt(i, j)] = null;
					}
				}
			}
		}
	}
	/**
	 * Entity setters and getters resolve the (entity, field) pair to one slot through the context.
	 * The Common variants resolve a field index within the common fields.
	 */
	public void setEntityStringFieldValueAt(int entityIndex,int fieldIndex,String value){
		stringValues_[context_.getStringFieldValueIndexAt(entityIndex, fieldIndex)] = value;
	}
	public void setEntityNumericFieldValueAt(int entityIndex,int fieldIndex, double value){
		doubleValues_[context_.getNumericFieldValueIndexAt(entityIndex, fieldIndex)] = value;
	}
	public void setCommonStringFieldValueAt(int fieldIndex,String v){
		stringValues_[context_.getCommonStringFieldValueIndexAt(fieldIndex)] = v;
	}
	public void setCommonNumericFieldValueAt(int fieldIndex,double v){
		doubleValues_[context_.getCommonNumericFieldValueIndexAt(fieldIndex)] = v;
	}
	// the rest are just convenience
	public void setStringFieldValueAt(int fieldIndex,String v){
		stringValues_[context_.getStringFieldValueIndexAt(fieldIndex)] = v;
	}
	public void setNumericFieldValueAt(int fieldIndex,double v){
		doubleValues_[context_.getNumericFieldValueIndexAt(fieldIndex)] = v;
	}

	
	public String getEntityStringFieldValueAt(int entityIndex,int fieldIndex) {
		return stringValues_[context_.getStringFieldValueIndexAt(entityIndex, fieldIndex)];
	}
	
	
	public double getEntityNumericFieldValueAt(int entityIndex,int fieldIndex){
		return doubleValues_[context_.getNumericFieldValueIndexAt(entityIndex, fieldIndex)];
	}


	public String getCommonStringFieldValueAt(int fieldIndex) {
		return stringValues_[context_.getCommonStringFieldValueIndexAt(fieldIndex)];
	}
	public double getCommonNumericFieldValueAt(int fieldIndex) {
		return doubleValues_[context_.getCommonNumericFieldValueIndexAt(fieldIndex)];
	}
	
	// the rest are just convenience
	public String getStringFieldValueAt(int fieldIndex) {
		return stringValues_[context_.getStringFieldValueIndexAt(fieldIndex)];
	}
	public double getNumericFieldValueAt(int fieldIndex) {
		return doubleValues_[context_.getNumericFieldValueIndexAt(fieldIndex)];
	}
	
	/**
	 * Delegates to RPTRecordDefaultMethodUtil, which works through this record's public accessors.
	 */
	public long getNanosSinceEpochAt(int entityIndex) {
		return RPTRecordDefaultMethodUtil.getNanosSinceEpochAt(this,entityIndex);
	}
	
	public Object getIdentifier() {
		return identifier_;
	}

	public IRPTRecordContext getRecordContext() {
		return context_;
	}
	
	public Object clone() {
		try {
			// The two value arrays are copied so that writes to the clone do not reach this
			// record. The identifier and context are shared.
			RPTTimeSeriesRecord clone = (RPTTimeSeriesRecord)super.clone();
			clone.doubleValues_ = doubleValues_.clone();
			clone.stringValues_ = stringValues_.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw (InternalError)new InternalError(e.getMessage()).initCause(e);
		}
	}
	
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeObject(identifier_);
		// The count is written as a short and read back with readShort, so the two methods must
		// stay in step.
		output.writeShort(doubleValues_.length);
		for(int i=0;i < doubleValues_.length;i++) {
			output.writeDouble(doubleValues_[i]);
		}
		UtilityFunctions.writeStringArray(output,stringValues_);
	}
	
	/**
	 * Supplies a fresh StringBuilder to the two-argument form, which lets a caller pass its own
	 * builder instead.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		StringBuilder buf = new StringBuilder();
		readExternal(input,buf);
	}
	
	public void readExternal(ObjectInput input,StringBuilder stringBuilder) throws IOException, ClassNotFoundException {
		StringBuilder buf = stringBuilder;
		// context_ is not read here, so after deserialization it is whatever the record held
		// before, which is null for a record made with the no-argument constructor.
		identifier_ = input.readObject();
		short len = input.readShort();
		doubleValues_ = new double[len];
		for(int i=0;i < len;i++) {
			doubleValues_[i] = input.readDouble();
		}
		stringValues_ = UtilityFunctions.readStringArray(input,buf);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer(getClass().getName());
		buf.append("[");
		// A record without a context, such as one built by the protected constructor or freshly
		// deserialized, prints a marker instead of its fields.
		if(context_ == null){
			buf.append("no record context");
		} else {
			int sz = context_.getFieldCount();
			for (int i = 0; i < sz; i++) {
				buf.append(context_.getFieldIdentifierAt(i));
				buf.append("=");
				if(context_.isFieldNumericAt(i))
					buf.append(getNumericFieldValueAt(i));
				else
					buf.append(getStringFieldValueAt(i));
				if(i < sz -1)
					buf.append(",");
			}
		}
		buf.append("]");
		return buf.toString();
	}
	/**
	 * Builds a context for two securities from a common and an entity record context, prints the
	 * blank record (NaN and null values), then fills every field by its overall index with the
	 * index number or "##" plus the index. It finishes by printing the filled record and a copy
	 * made through the copy constructor.
	 */
	public static void main(String[] args) {
		Object[] cids = {"c1","c2"};
		int[] cidcsz = {3,2};
		RPTRecordContext eRecordContext = new RPTRecordContext(cids,cidcsz);
		Object[] ids = {"e1","e2","e3"};
		int[] idcsz = {3,6,2};
		RPTRecordContext recordContext = new RPTRecordContext(ids,idcsz);
		Object[] secIds = {"IBM","SUN"};
		RPTTimeSeriesRecordContext context = new RPTTimeSeriesRecordContext(secIds, eRecordContext, recordContext);
		RPTTimeSeriesRecord record = new RPTTimeSeriesRecord("id",context);
		System.out.println(record);
		int numFields = context.getNumericFieldCount() + context.getStringFieldCount();
		for(int i = 0; i < numFields; i++) {
			if(context.isFieldNumericAt(i)){
				record.setNumericFieldValueAt(i, i);
			} else {
				record.setStringFieldValueAt(i, "##" + i);
			}
		}
		System.out.println(record);
		System.out.println(new RPTTimeSeriesRecord(record));
	}
}
