package com.zalrizo.recorddata;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * Specific record class for internal use that keeps an extra set of
 * field change flags for its field checker.
 *
 * This is another variant of RDInternalRecord.
 */
public class RDInternalRecordForDelayedUpdating extends RDInternalRecord {
	
	/** Serial version. */
	private static final long serialVersionUID = -3261051145061481989L;
	/** Flags for string field updates */
	protected byte[] extraStringFlags_;
	/** Flags for numeric field updates */
	protected byte[] extraNumericFlags_;
	
	/**
	 * Constructor.
	 */
	public RDInternalRecordForDelayedUpdating() {
		this(null);
	}

	/**
	 * Constructor.
	 */
	public RDInternalRecordForDelayedUpdating(RDRecordFacility recordProvider) {
		super(recordProvider);
	}

	/**
     * {@inheritDoc}
     */
    @Override
	protected void createFieldChecker() {
        // Runs from the superclass initialize, after this class has allocated the extra arrays, so
        // the checker sees changes through the extra flags rather than the main ones.
        fieldChecker_ = new RDRecordFieldChecker(new FlagContainer(extraNumericFlags_, extraStringFlags_));
	}
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(int id, IRDRecordContext recordContext) {
		// The extra arrays are created before super.initialize because the onFieldSet calls it
		// triggers write into them.
		if (this.extraStringFlags_ == null) {
			this.extraStringFlags_ = new byte[recordContext.getStringFieldCount()];
			this.extraNumericFlags_ = new byte[recordContext.getNumericFieldCount()];
		}
		
		super.initialize(id, recordContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onFieldSet(int fieldIdx, boolean isNumber) {
	    if (isNumber) {
	        // The extra flags are set on every field set and cleared only by resetFieldChecker,
	        // not by copyUpdatedFields, so they can outlast the main change flags.
	        extraNumericFlags_[fieldIdx] = RDRecordFlagUtils.setFieldChanged(extraNumericFlags_[fieldIdx]);
	    } else {
	        extraStringFlags_[fieldIdx] = RDRecordFlagUtils.setFieldChanged(extraStringFlags_[fieldIdx]);
	    }
	    super.onFieldSet(fieldIdx, isNumber);
	}
    

    /**
     * Clear update flags and the extra flags of the field checker.
     */
    @Override
    public void clearUpdateFlags() {
        super.clearUpdateFlags();
        resetFieldChecker();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void resetFieldChecker() {
        for (int index = 0; index < extraStringFlags_.length; index++) {
            extraStringFlags_[index] = RDRecordFlagUtils.clearFieldChanged(extraStringFlags_[index]);
        }
        
        for (int index = 0; index < extraNumericFlags_.length; index++) {
            extraNumericFlags_[index] = RDRecordFlagUtils.clearFieldChanged(extraNumericFlags_[index]);
        }
    }    

    /**
     * Assigns state to self from an input and recreates the extra flags.
     *
     * @param in object that provides state
     * @throws IOException throwing when input/output errors are occurred.
     * @throws ClassNotFoundException can be thrown when class, which is described in input, not found.
     */
    @Override
    public void readExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
        super.readExternal(in, sb);
        
        // The new extra arrays start all clear, and the checker is recreated so it uses them.
        extraStringFlags_ = new byte[stringValues_.length];
        extraNumericFlags_ = new byte[longValues_.length];
        createFieldChecker();
    }
}
