/*
 * Common base for record fields. It keeps the metadata and derives the integer tag from the
 * metadata identifier when constructed. Both value getters throw IllegalStateException, so a
 * subclass overrides the one that fits its type. Fields that need no per-record state keep the
 * default null calculation helper.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.util.value.Value;

public abstract class RDFieldBase implements IRDField
{
    /** Field meta data. */
    protected RDFieldMetaData metaData_;
    /** Tag. */
    protected int tag_;

    /**
     * RDField constructor.
     * @param metaData is the field meta data.
     */
    public RDFieldBase(RDFieldMetaData metaData)
    {
        metaData_ = metaData;
        // The identifier's text must be a decimal integer: "1233" gives tag 1233, and anything
        // else makes the constructor throw NumberFormatException.
        tag_ = Integer.parseInt(metaData.getIdentifier().toString());
    }

    public RDFieldMetaData getFieldMetaData()
    {
        return metaData_;
    }

    public String getStringValue(RDInternalRecord internalRecord, IRDFieldCalculationHelper helper)
    {
        throw new IllegalStateException("Field " + getName() + " has a non string type.");
    }

    public double getNumericValue(RDInternalRecord internalRecord, IRDFieldCalculationHelper helper)
    {
        throw new IllegalStateException("Field " + getName() + " has a non numeric type.");
    }

    public final int getTag()
    {
        return tag_;
    }

    public final int getType()
    {
        return metaData_.getType();
    }

    public final String getName()
    {
        return metaData_.getName();
    }
    
    public boolean isNumeric()
    {
    	// Decided only by the metadata type, not by which value getter a subclass overrides.
    	return Value.canHaveNumericRepresentation(getType());
    }

    public IRDFieldCalculationHelper createCalculationHelper()
    {
        return null;
    }

    public String toString()
    {
        return "RDField [name=" + getName() + ", metaData=" + metaData_ + "]";
    }
}
