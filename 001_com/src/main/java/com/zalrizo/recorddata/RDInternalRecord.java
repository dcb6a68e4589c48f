package com.zalrizo.recorddata;

import com.zalrizo.recorddata.fields.IRDField;
import com.zalrizo.recorddata.fields.IRDFieldCalculationHelper;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.value.ValueBits;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Specific record class for internal use in RecordDataFacility. 
 * Keeps per-field change and normalization flags in addition to the values of RDRecord.
 */
public class RDInternalRecord extends RDRecord {
    
    /** Serial version. */
    private static final long serialVersionUID = 1L;
    /** provider facility for the record */
    private transient IRDRecordFacilityForProvider recordProvider;


    /** bit mask to set field change flag */
    static final byte BIT_FLAG_FIELD_CHANGED = (1 << 0);
    /** bit mask to set field normalized flag */
    static final byte BIT_FLAG_FIELD_NORMALIZED = (1 << 1);
    /** bit mask to clear field change flag */
    static final byte BIT_FLAG_NOT_CHANGED = ~BIT_FLAG_FIELD_CHANGED;
    /** bit mask to clear field normalization flag */
    static final byte BIT_FLAG_NOT_NORMALIZED = ~BIT_FLAG_FIELD_NORMALIZED;

    /** flag showing whether any field was updated */
    protected boolean isFieldsUpdated_;

    /**
     * Flag showing in user record that is was provided to listener for first
     * entry update. See Provider. It is in RecordDataFacility for convenience.  
     */
    protected boolean firstUpdateProvided_ = false;
    /** array for helpers to calculate field values */
    protected IRDFieldCalculationHelper[] calculationHelperArray_;

    /**
     * Source of the change view handed out by getFieldChecker(); it is built once, in initialize,
     * over the flag arrays that exist at that moment.
     */
    protected IRDRecordFieldChecker fieldChecker_;
    
    /**
     * Field indexes queued for forced recalculation; calculateFieldValues consumes the list and
     * then resets it to null, and a non-null value alone makes isFieldsUpdated() report true.
     */
    protected IntArrayList recalculatedFields_;

    /** changed flags for string fields */
    protected byte[] stringValuesFlags_;
    /** changed flags for numeric fields */
    protected byte[] numericValuesFlags_;

    /** provider data for the record. Present only in internal record */
    protected RDProvider.ProviderDataForRecord providerData_;

    /** event object reused when events are reusable */
    protected RDEvent reusableEvent_;

    /** debug mode flag */
    private boolean debugMode = false;


    /**
     * Constructor.
     */
    public RDInternalRecord() {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param recordProvider provider facility for the record 
     */
    public RDInternalRecord(IRDRecordFacilityForProvider recordProvider) {
        super();
        this.recordProvider = recordProvider;
    }


    /**
     * Is debug mode?
     * @return debug mode
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Set debug mode.
     * @param debugMode debug mode
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Get value which shows if we need to store serialized for socket write or not.
     * 
     * @return {@code true} if we need to store serialized for socket write 
     *         {@code false} otherwise.
     */
    public boolean serializeOnSocketSenderThread() {
        // Only a RDRecordFacility provider can ask for serialization on the socket sender thread;
        // with a null or other provider this is false.
        return recordProvider instanceof RDRecordFacility
                && ((RDRecordFacility) recordProvider).serializeOnSocketSenderThread();
    }

    /**
     * Gets whether we can reuse event object.
     *
     * @return whether we can reuse event object.
     */
    public final boolean isEventReusable() {
        return serializeOnSocketSenderThread();
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public final RDEvent getEvent(int sourceId) {
        // A reusable event is created once with the first sourceId and returned on every later
        // call, so later sourceId values are ignored and callers share one instance.
        if (isEventReusable()) {
            if (null == reusableEvent_) { 
                reusableEvent_ = new RDEvent(sourceId, this);
            }
            return reusableEvent_;
        } else {
            return new RDEvent(sourceId, this);
        }
    }

    /**
     * Create field checker
     */
    protected void createFieldChecker() {
        // The container holds references to the live flag arrays, so the checker sees later flag
        // changes without being rebuilt.
        fieldChecker_ = new RDRecordFieldChecker(new FlagContainer(numericValuesFlags_, stringValuesFlags_));
    }
    
    /**
     * Get field checker
     * @return field checker
     */
    public IRDRecordFieldChecker getFieldChecker() {
        return fieldChecker_;
    }
    
    /**
     * Reset field checker
     */
    protected void resetFieldChecker() {}
    
    /**
     * Clones the object 
     * 
     * @see com.zalrizo.recorddata.RDRecord#clone()
     */
    @Override
    public Object clone() {
        // The flag and helper arrays are copied below so that clearing change flags or advancing a
        // calculation helper in the clone leaves this record untouched.
        RDInternalRecord clon = (RDInternalRecord) super.clone();
        if (calculationHelperArray_ == null) {
            clon.calculationHelperArray_ = null;
        } else {
            clon.calculationHelperArray_ = calculationHelperArray_.clone();
            for (int i = 0; i < calculationHelperArray_.length; i++) {
                if (calculationHelperArray_[i] != null) {
                    clon.calculationHelperArray_[i] = (IRDFieldCalculationHelper) calculationHelperArray_[i].clone();
                }
            }
        }
        if (stringValuesFlags_ != null) {
            clon.stringValuesFlags_ = new byte[stringValuesFlags_.length];
            System.arraycopy(stringValuesFlags_, 0, clon.stringValuesFlags_, 0, stringValuesFlags_.length);
        }
        if (numericValuesFlags_ != null) {
            clon.numericValuesFlags_ = new byte[numericValuesFlags_.length];
            System.arraycopy(numericValuesFlags_, 0, clon.numericValuesFlags_, 0, numericValuesFlags_.length);
        }
        if (fieldChecker_ != null) {
            clon.createFieldChecker();
        }
        clon.reusableEvent_ = null;

        return clon;
    }

    /**
     * Initializer.
     *
     * @param id record id
     * @param recordContext record context
     */
    @Override
    public void initialize(int id, IRDRecordContext recordContext) {
        isFieldsUpdated_ = false;
        // Flag arrays, provider data and the checker are allocated only on the first initialize; a
        // later initialize with a context of different field counts keeps the old array sizes.
        if (this.stringValuesFlags_ == null) {
            stringValuesFlags_ = new byte[recordContext.getStringFieldCount()];
            numericValuesFlags_ = new byte[recordContext.getNumericFieldCount()];
            providerData_ = new RDProvider.ProviderDataForRecord();
            createFieldChecker();
        }

        // The flag arrays must exist before the superclass initialize, because setting values
        // during it reaches onFieldSet, which indexes them.
        super.initialize(id, recordContext);
    }
    
    /**
     * Initialize calculated fields
     * 
     * @param recordProvider facility defining the calculated fields
     */
    public void initializeCalculatedFields(RDRecordFacility recordProvider) {
        int fieldCount = recordProvider.getFieldCount();
        // With zero fields the helper array stays as it was, possibly null.
        if (fieldCount > 0) {
            calculationHelperArray_ = new IRDFieldCalculationHelper[fieldCount];

            for (int fieldIdx = 0; fieldIdx < fieldCount; fieldIdx++) {
                IRDField rdField = recordProvider.getFieldAt(fieldIdx);
                calculationHelperArray_[fieldIdx] = rdField.createCalculationHelper();
                // Each field is computed as soon as its helper exists, so a calculated field can
                // only read helpers and values of lower indexes that are already set.
                calculateFieldValue(fieldIdx, rdField);
            }
        }
    }
    

    /**
     * Copy changed (updated) fields to the record. 
     *
     * @param record record to receive updates
     * @param fieldsUpdated list updated field tags will be added to
     * @return the record that received the updates.
     */
    public RDRecord copyUpdatedFields(RDRecord record, IntArrayList fieldsUpdated) {
        // Changes made while the record is being serialized are only logged and marked, not
        // blocked.
        if (CHECK_LOCKS) {
            if (writeExternalStarted_) {
                wasUpdatedWhileWriteExternal_ = true;
                
                GlobalSystem.getLogFacility().error()
                	.write(new Exception("Updated record " + getName() + " is written to socket."));
            }
            if (record.writeExternalStarted_) {
                record.wasUpdatedWhileWriteExternal_ = true;
                
                GlobalSystem.getLogFacility().error()
                	.write(new Exception("Updating record " + getName() + " is written to socket."));
            }
        }

        // A forced full update copies and reports every field, whether or not its change flag is
        // set.
        boolean forceFullRecordUpdate = getForceFullRecordUpdate();

        for (int idx = 0; idx < stringValuesFlags_.length; idx++) {
            if (RDRecordFlagUtils.isFieldChanged(stringValuesFlags_[idx]) || forceFullRecordUpdate) {
                // Values are written straight into the target arrays, which assumes both records
                // share the same field layout; the target is still marked changed through
                // onFieldSet.
                record.stringValues_[idx] = stringValues_[idx];
                record.onFieldSet(idx, false);
                // The change flag is consumed here, so the same change is not copied twice; the
                // normalized bit is kept.
                stringValuesFlags_[idx] = RDRecordFlagUtils.clearFieldChanged(stringValuesFlags_[idx]);
                if (fieldsUpdated != null) {
                    fieldsUpdated.add(getContext().getStringFieldTag(idx));
                }
            }
        }
        for (int idx = 0; idx < numericValuesFlags_.length; idx++) {
            if (RDRecordFlagUtils.isFieldChanged(numericValuesFlags_[idx]) || forceFullRecordUpdate) {
                record.longValues_[idx] = longValues_[idx];
                record.onFieldSet(idx, true);
                numericValuesFlags_[idx] = RDRecordFlagUtils.clearFieldChanged(numericValuesFlags_[idx]);
                if (fieldsUpdated != null) {
                    fieldsUpdated.add(getContext().getNumericFieldTag(idx));
                }
            }
        }

        isFieldsUpdated_ = false;

        return record;
    }

    
	/**
	 * @return get changed field tag list
	 */
	public ArrayList<Integer> getChangedFieldTags() {
		// When no field is flagged the returned list is empty, never null.
		final ArrayList<Integer> fieldTags = new ArrayList<Integer>(100);
		
		if (isFieldsUpdated_) {
			for (int i = 0; i < stringValuesFlags_.length; i++) {
	            if (RDRecordFlagUtils.isFieldChanged(stringValuesFlags_[i])) {
	            	fieldTags.add(getContext().getStringFieldTag(i));
	            }
	        }
			
	        for (int i = 0; i < numericValuesFlags_.length; i++) {
	            if (RDRecordFlagUtils.isFieldChanged(numericValuesFlags_[i])) {
	            	fieldTags.add(getContext().getNumericFieldTag(i));
	            }
	        }
		}
		
		return fieldTags;
	}

	/**
     * This helper method checks if there are any fields from given fieldTagSet which are updated.
     *
     * @param fieldTagSet set of field tags.
     * @return true if at least one field from given fieldTagSet was updated. False otherwise.
     */
    public boolean changedFieldPresent(IntArrayList fieldTagSet) {
        // Both checks return false at once when isFieldsUpdated_ is false, even if
        // recalculatedFields_ is pending.
        if (isFieldsUpdated_) {
            for (int idx = 0; idx < numericValuesFlags_.length; idx++) {
                if (RDRecordFlagUtils.isFieldChanged(numericValuesFlags_[idx])) {
                    int fieldTag = getContext().getNumericFieldTag(idx);
                    if (fieldTagSet.contains(fieldTag)) {
                        return true;
                    }
                }
            }
            for (int idx = 0; idx < stringValuesFlags_.length; idx++) {
                if (RDRecordFlagUtils.isFieldChanged(stringValuesFlags_[idx])) {
                    int fieldTag = getContext().getStringFieldTag(idx);
                    if (fieldTagSet.contains(fieldTag)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This helper method checks if there any fields updated which are not contains in fieldTagSet.
     *
     * @param fieldTagSet set of field tags.
     * @return true if  at least one field updated which is not contains in the fieldTagSet. False otherwise.
     */
    public boolean changedFieldAbsent(IntArrayList fieldTagSet) {
        if (isFieldsUpdated_) {
            for (int idx = 0; idx < numericValuesFlags_.length; idx++) {
                if (RDRecordFlagUtils.isFieldChanged(numericValuesFlags_[idx])) {
                    int fieldTag = getContext().getNumericFieldTag(idx);
                    if (!fieldTagSet.contains(fieldTag)) {
                        return true;
                    }
                }
            }
            for (int idx = 0; idx < stringValuesFlags_.length; idx++) {
                if (RDRecordFlagUtils.isFieldChanged(stringValuesFlags_[idx])) {
                    int fieldTag = getContext().getStringFieldTag(idx);
                    if (!fieldTagSet.contains(fieldTag)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
	 * @param recalculatedFields fields which should be recalculated
	 */
	public void setRecalculatedFields(IntArrayList recalculatedFields) {
		this.recalculatedFields_ = recalculatedFields;
	}

	/**
	 * Calculate field values based on calculation definitions
	 */
    public void calculateFieldValues(RDRecordFacility recordProvider) {
    	// Queued fields are recalculated first and without the dependency check, so the dependency
    	// pass below sees their new change flags.
    	if (recalculatedFields_ != null) {
    		for (int idx = 0; idx < recalculatedFields_.size(); idx++) {
    			int fieldIdx = recalculatedFields_.get(idx);
    			calculateFieldValue(fieldIdx, recordProvider.getFieldAt(fieldIdx));
    		}
    		recalculatedFields_ = null;
    	}
    	
    	int fieldCount = recordProvider.getFieldCount();
        // Fields below the calculation start index are never recalculated here; dependency order
        // follows field index.
        for (int fieldIdx = recordProvider.getCalculationStartIndex(); fieldIdx < fieldCount; fieldIdx++) {
            if (shouldRecalculateFieldAt(fieldIdx, recordProvider)) {
                calculateFieldValue(fieldIdx, recordProvider.getFieldAt(fieldIdx));
            }
        }
    }
    
    @Override
    protected void setNumericFieldValue(int fieldTag, double fieldValue) {
        if (CHECK_LOCKS) {
        	if (recordProvider != null && !Thread.holdsLock(recordProvider.getLockObjForRecord(this))) {
        		GlobalSystem.getLogFacility().error()
        			.write(
        					new Exception(recordProvider.getName() + "::" + getName() + " is modified " + "without record lock: tag=" + fieldTag + ", value=" +
        							fieldValue + "."));
        	}
        }
        super.setNumericFieldValue(fieldTag, fieldValue);
    }
    
    @Override
    public void setNumericFieldValueAt(int fieldIdx, double fieldValue) {
        if (CHECK_LOCKS) {
        	if (recordProvider != null && !Thread.holdsLock(recordProvider.getLockObjForRecord(this))) {
        		GlobalSystem.getLogFacility().error()
        			.write(
        					new Exception(recordProvider.getName() + "::" + getName() + " is modified " + "without record lock: index=" + fieldIdx + ", value=" +
        							fieldValue + "."));
        	}
        }
        super.setNumericFieldValueAt(fieldIdx, fieldValue);
    }
    
    @Override
    public void setStringFieldValue(int fieldTag, String value) {
        if (CHECK_LOCKS) {
        	if (recordProvider != null && !Thread.holdsLock(recordProvider.getLockObjForRecord(this))) {
        		GlobalSystem.getLogFacility().error()
        			.write(
        					new Exception(recordProvider.getName() + "::" + getName() + " is modified " + "without record lock: tag=" + fieldTag + ", value=" + value +
        							"."));
        	}
        }
        super.setStringFieldValue(fieldTag, value);
    }
    
    
	@Override
    public void setStringFieldValueAt(int fieldIdx, String value) {
        if (CHECK_LOCKS) {
        	if (recordProvider != null && !Thread.holdsLock(recordProvider.getLockObjForRecord(this))) {
        		GlobalSystem.getLogFacility().error()
        			.write(
        					new Exception(recordProvider.getName() + "::" + getName() + " is modified " + "without record lock: index=" + fieldIdx + ", value=" + value +
        							"."));
        	}
        }
        super.setStringFieldValueAt(fieldIdx, value);
    }

    /**
	 * Calculate field value based on calculation definitions
	 */
	protected void calculateFieldValue(int fieldIdx, IRDField rdField) {
		if (rdField.isNumeric()) {
            // The value goes through the tag setter, so the computed field is flagged as changed
            // and can trigger fields that depend on it.
            setNumericFieldValue(rdField.getTag(), rdField.getNumericValue(this, calculationHelperArray_[fieldIdx]));
        }
        else {
            setStringFieldValue(rdField.getTag(), rdField.getStringValue(this, calculationHelperArray_[fieldIdx]));
        }
	}

    /**
     * Should field value be recalculated due to dependent field change?
     *
     * @param fieldIdx derived field
     * @param recordProvider facility defining the field dependencies
     * @return whether field value should be recalculated due to dependent field change
     */
    protected boolean shouldRecalculateFieldAt(int fieldIdx, RDRecordFacility recordProvider) {
        int[] calcDependencies = recordProvider.getFieldDependenciesAt(fieldIdx);
        boolean result = false;

        // A field with no dependency list is recalculated on every pass; the loop below is skipped
        // because result is already true.
        if (calcDependencies == null) {
            result = true;
        }
        for (int i = 0; !result && i < calcDependencies.length; i++) {
        	if (getContext().isFieldNumeric(calcDependencies[i])) {
                result =
                    RDRecordFlagUtils.isFieldChanged(numericValuesFlags_[getContext().getNumericFieldValueIndex(
                        calcDependencies[i])]);
            } else {
                result =
                    RDRecordFlagUtils.isFieldChanged(stringValuesFlags_[getContext().getStringFieldValueIndex(
                        calcDependencies[i])]);
            }
        }

        return result;
    }    
    
    /**
     * Is any field set to this record updated?
     *
     * @return whether any field is updated or fields are waiting for recalculation
     */
    public boolean isFieldsUpdated() {
        return isFieldsUpdated_ || recalculatedFields_ != null;
    }

    /** 
     * Are record update flags maintained for this record at all?
     * 
     * @see com.zalrizo.recorddata.RDRecord#isMaintainUpdateFlags()
     */
    @Override
    public boolean isMaintainUpdateFlags() {
        return numericValuesFlags_ != null;
    }

    /**
     * Is particular tag updated?
     *
     * @param tag tag to check
     * @return whether tag is updated
     */
    @Override
    public boolean isFieldUpdated(int tag) {
        IRDRecordContext context = getContext();
        int index = context.getFieldIndex(tag);

        // Integer.MIN_VALUE from getFieldIndex means the tag is not in this record's context.
        if (index == Integer.MIN_VALUE) {
            return false;
        }

        if (context.isFieldNumericAt(index)) {
            return RDRecordFlagUtils.isFieldChanged(numericValuesFlags_[context
                	.getNumericFieldValueIndexAt(index)]);
        } else {
            return RDRecordFlagUtils.isFieldChanged(stringValuesFlags_[context.getStringFieldValueIndexAt(index)]);
        }
    }

    /**
     * Is particular tag normalized?
     *
     * @param tag tag to check
     * @return whether tag is normalized
     */
    public boolean isFieldNormalized(int tag) {
        IRDRecordContext context = getContext();
        int index = context.getFieldIndex(tag);
        // Unlike isFieldUpdated, an unknown tag is not checked for here.
        if (context.isFieldNumericAt(index)) {
            return RDRecordFlagUtils.isFieldNormalized(numericValuesFlags_[getContext().getNumericFieldValueIndexAt(index)]);
        } else {
            return RDRecordFlagUtils.isFieldNormalized(stringValuesFlags_[getContext().getStringFieldValueIndexAt(index)]);
        }

    }

    /**
     * Normalize numeric tag value by the given scale, once until the field changes again.
     *
     * @param tag tag to normalize
     * @param scale scale to divide or multiply the value by
     * @param divide whether to divide (true) or multiply (false) by the scale
     */
    public void normalizeField(int tag, int scale, boolean divide) {
        if (!isContextSet()) {
            return;
        }
        int index = this.getContext().getNumericFieldValueIndex(tag);

        // A negative index means the tag is unknown or not numeric.
        if (index < 0) {
            throw new IllegalArgumentException("Field with tag=" + tag + " cannot be found in record=" + this);
        }
        if (CHECK_LOCKS && writeExternalStarted_) {
            wasUpdatedWhileWriteExternal_ = true;
            
            GlobalSystem.getLogFacility().error()
        		.write(new Exception("Updated record " + getName() + " is written to socket."));
        }

        // The normalized bit keeps the scaling to a single application: with scale 100 and divide
        // true, 250.0 becomes 2.5 once, and repeat calls do nothing until setFieldChanged clears
        // the bit.
        if (!RDRecordFlagUtils.isFieldNormalized(numericValuesFlags_[index])) {
            double value = ValueBits.longBitsToDouble(longValues_[index]);
            // NaN and infinite values are left as they are but still marked normalized.
            if (!(Double.isNaN(value) || Double.isInfinite(value))) {
                longValues_[index] = ValueBits.doubleToLongBits(divide ? value / scale : value * scale);
            }
            numericValuesFlags_[index] = RDRecordFlagUtils.setFieldNormalized(numericValuesFlags_[index]);
        }
    }
    
    /**
     * Is first update provided to listener already or not?
     *
     * @return whether first update is provided to listener already
     */
    public boolean isFirstUpdateProvided() {
        return firstUpdateProvided_;
    }
    
    /**
     * Informs the record that first update should be provided to listener
     */
    public void setFirstUpdateProvided() {
        firstUpdateProvided_ = true;
    }

    /**
     * Get provider data for the record. Present only in internal record.
     * 
     * @return provider data for the record.
     */
    public RDProvider.ProviderDataForRecord getProviderData() {
        return providerData_;
    }

    /**
     * {@inheritDoc}
     * Set mark of changed field if update flags are maintained.
     */
    @Override
    protected void onFieldSet(int index, boolean isNumeric) {
        // Only numericValuesFlags_ is tested; it and stringValuesFlags_ are allocated together in
        // initialize.
        if (numericValuesFlags_ != null) {
            if (isNumeric) {
                numericValuesFlags_[index] = RDRecordFlagUtils.setFieldChanged(numericValuesFlags_[index]);
            } else {
                stringValuesFlags_[index] = RDRecordFlagUtils.setFieldChanged(stringValuesFlags_[index]);                
            }
            isFieldsUpdated_ = true;   	
        }
    
        super.onFieldSet(index, isNumeric);
    }
    
    /**
     * {@inheritDoc}
     * Return change marks for given record field
     */
    @Override
    protected boolean isFieldChanged(int index, boolean isNumeric) {
        // Without flag arrays every field counts as changed, so all fields are treated as updated.
        return (isNumeric ? 
        		(numericValuesFlags_ == null || RDRecordFlagUtils.isFieldChanged(numericValuesFlags_[index]))
                :  (stringValuesFlags_ == null || RDRecordFlagUtils.isFieldChanged(stringValuesFlags_[index])));
    }

    /**
     * Writes self-state to an output.
     *
     * @param out object that get state
     * @throws IOException throwing when output errors are occurred.
     */
    
    @Override
    public synchronized void writeExternal(ObjectOutput out) throws IOException {
    	super.writeExternal(out);
    	// Flags are cleared only after a successful write of updated fields; an IOException leaves
    	// them set.
    	if (isWriteUpdatedFieldsOnly()) {
    		clearUpdateFlags();
    	}
    }

    /**
     * Clear update flags.
     */
    public void clearUpdateFlags() {
        if (numericValuesFlags_ != null) {
            for (int index = 0; index < numericValuesFlags_.length; index++) {
            	numericValuesFlags_[index] = RDRecordFlagUtils.clearFieldChanged(numericValuesFlags_[index]);
            }
        }

        if (stringValuesFlags_ != null) {
            for (int index = 0; index < stringValuesFlags_.length; index++) {
                stringValuesFlags_[index] = RDRecordFlagUtils.clearFieldChanged(stringValuesFlags_[index]);
            }

        }
        isFieldsUpdated_ = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean applyNumericValue(int fieldIdx, long value) {
    	// A normalized field is applied even when the superclass would skip it.
    	return super.applyNumericValue(fieldIdx, value) || RDRecordFlagUtils.isFieldNormalized(numericValuesFlags_[fieldIdx]);
    }

    
    /**
     * Copies content of source record into destination record.
     * This method is actually used copying records between disruptor gates.
     *
     * @param source record to copy from
     * @param destination record to copy to
     */
    public static void copyRecordToDisruptor(RDInternalRecord source, RDInternalRecord destination) {
        RDRecord.copyRecordToDisruptor(source, destination);
        
        destination.recordProvider = source.recordProvider;
        destination.isFieldsUpdated_ = source.isFieldsUpdated_;
        destination.firstUpdateProvided_ = source.firstUpdateProvided_;
        
        if (source.calculationHelperArray_ != null) {
            if (destination.calculationHelperArray_ == null) {
                // When the destination has no helper array, it is sized by total value count,
                // which must be at least the source helper count.
                destination.calculationHelperArray_ = new IRDFieldCalculationHelper[destination.longValues_.length
                		+ destination.stringValues_.length];
            }
            
            // Helper references are shared, not cloned as in clone(), so both records advance the
            // same helper objects.
            System.arraycopy(source.calculationHelperArray_, 0, 
            		destination.calculationHelperArray_, 0, source.calculationHelperArray_.length);
        }

        // Both flag arrays must already exist in both records and the destination must be at least
        // as long as the source.
        System.arraycopy(source.stringValuesFlags_, 0, destination.stringValuesFlags_, 0,
        		source.stringValuesFlags_.length);
        System.arraycopy(source.numericValuesFlags_, 0, destination.numericValuesFlags_, 0,
        		source.numericValuesFlags_.length);
    }
    
    static class FlagContainer {
    	private final byte[] numericFlags;
    	private final byte[] stringFlags;
    	
    	FlagContainer(byte[] numericFlags, byte[] stringFlags) {
    		this.numericFlags = numericFlags;
    		this.stringFlags = stringFlags;
    	}
    	
    	boolean getNumericFlag(int index) {
    		if (numericFlags != null) {
    			return RDRecordFlagUtils.isFieldChanged(numericFlags[index]);
    		}
    		return false;
    	}
    	
    	boolean getStringFlag(int index) {
    		if (stringFlags != null) {
    			return RDRecordFlagUtils.isFieldChanged(stringFlags[index]);
    		}
    		return false;
    	}
    }
    
    /**
     * Class for checking fields for changes.
     */
    class RDRecordFieldChecker implements IRDRecordFieldChecker {
    	private final FlagContainer flags;
    	private int position;
    	private IIntIterator fieldIterator;
    	
    	RDRecordFieldChecker(FlagContainer flags) {
    		this.flags = flags;
    		this.fieldIterator = null;
    		position = 0;
    	}
    	
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasFieldChanged(int tag) {
        	if (getContext().isFieldNumeric(tag)) {
        		return flags.getNumericFlag(getContext().getNumericFieldValueIndex(tag));
        	}
        	return flags.getStringFlag(getContext().getStringFieldValueIndex(tag));
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
    	public IIntIterator getFieldIterator() {
    		position = 0;
    		if (fieldIterator == null) {
	    		fieldIterator = new IIntIterator() {
					@Override
					public boolean hasNext() {
						// The position is shared by the single iterator, and each getFieldIterator
						// call rewinds it.
						return position < getContext().getFieldTags().length;
					}
	    	
					@Override
					public int next() {
						return getContext().getFieldTags()[position++];
					}
	    		};
    		}
    		return fieldIterator;
    	}
    };
    
    /**
     * Static utility class for RDRecord update flag manipulations.
     */
    protected static final class RDRecordFlagUtils {
    	/**
    	 * Is field changed flag set?
    	 * @param flags the whole bit flag set to check
    	 * @return check result
    	 */
    	public static boolean isFieldChanged(byte flags) {
    		return (flags & BIT_FLAG_FIELD_CHANGED) != 0;
    	}

    	/**
    	 * Is field normalized flag set?
    	 * @param flags the whole bit flag set to check
    	 * @return check result
    	 */    	
    	public static boolean isFieldNormalized(byte flags) {
    		return (flags & BIT_FLAG_FIELD_NORMALIZED) != 0;
    	}
    	
    	/**
    	 * Set field changed flag
    	 * @param flags the flag set that need that field changed flag.
    	 * @return new flag set
    	 */
    	public static byte setFieldChanged(byte flags) {
    		// Any new change clears the normalized bit, so the next normalizeField scales the new
    		// value.
    		return clearFieldNormalized((byte) (flags | BIT_FLAG_FIELD_CHANGED));
    	}

    	/**
    	 * Set flag that field is already normalized
    	 * @param flags flag set to modify
    	 * @return modified flag set
    	 */
    	public static byte setFieldNormalized(byte flags) {
    		return (byte) (flags | BIT_FLAG_FIELD_NORMALIZED);
    	}
    	
    	/**
    	 * Clear field changed flag
    	 * @param flags flag set that need to clear field changed flag.
    	 * @return new flag set.
    	 */
    	public static byte clearFieldChanged(byte flags) {
    		return (byte) (flags & BIT_FLAG_NOT_CHANGED);
    	}
    	
    	/**
    	 * Clear flag that field is already normalized
    	 * @param flags flag set to modify 
    	 * @return modified flag set
    	 */
    	public static byte clearFieldNormalized(byte flags) {
    		return (byte) (flags & BIT_FLAG_NOT_NORMALIZED);
    	}
    	
    }

    /**
     * Prints the binary form of the flag masks.
     */
    public static void main(String[] args) {
    	System.out.println(Integer.toBinaryString(BIT_FLAG_FIELD_CHANGED));
    	System.out.println(Integer.toBinaryString(BIT_FLAG_FIELD_NORMALIZED));
    	System.out.println(Integer.toBinaryString(BIT_FLAG_NOT_CHANGED));
    	System.out.println(Integer.toBinaryString(BIT_FLAG_NOT_NORMALIZED));
    }
}
