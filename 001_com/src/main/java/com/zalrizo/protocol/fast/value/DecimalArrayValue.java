/*
 * Stores a FAST decimal array as an array of IDecimalValue elements, where a null array means the
 * field is null and a zero-length array means present but empty. The set and copy methods rebuild
 * that array in place: they keep the existing array when the length matches and update its
 * elements, creating DecimalValue objects only for empty slots. Whole-array exchange with messages
 * needs IFastMessageExtension; on a plain message, copyValueFrom(message, tag) throws,
 * putValueToMessage falls back to one numeric value per element and equals returns false.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;

public final class DecimalArrayValue implements IDecimalArrayValue
{

        private IDecimalValue[] decimalValues;
    
    
    public DecimalArrayValue()
    {
        super();
    }
    
    
    public DecimalArrayValue (double [] values)
    {
        this.set(values);
    }


    @Override
    public final void copyValueFrom (IPrimitiveValue source)
    {
        // A null source is ignored, leaving the current value unchanged rather than nulled.
        if (null == source)
        {
            return;
        }

        if (!(source instanceof IDecimalArrayValue))
        {
            throw new IllegalArgumentException(getClass() + " cannot copy array values from " + source.getClass());
        }

        IDecimalArrayValue typedSource = (IDecimalArrayValue) source;

        if (typedSource.isNull())
        {
            this.setToNull();
        }
        else
        {
            IDecimalValue [] values = typedSource.toArray();
            if (null == values)
            {
                this.setToNull();
            }
            else if (0 == values.length)
            {
                // Reuses an existing empty array and allocates only when the field was null or had
                // elements.
                if (null == this.decimalValues || 0 < this.decimalValues.length)
                {
                    this.decimalValues = new IDecimalValue[0];
                }
            }
            else
            {
                // A length change discards the old array with all its elements; the same length
                // keeps both, so element objects are reused across copies.
                if (null == this.decimalValues || this.decimalValues.length != values.length)
                {
                    this.decimalValues = new IDecimalValue[values.length];
                }

                // Fills from the last index down. A null source element makes a new DecimalValue
                // throw IllegalArgumentException from its copyValueFrom.
                for (int nX = values.length - 1; 0 <= nX; nX--)
                {
                    if (null == this.decimalValues[nX])
                    {
                        // Built through DecimalValue's copying constructor, so the two arrays do
                        // not share element objects.
                        this.decimalValues[nX] = new DecimalValue(values[nX]);
                    }
                    else
                    {
                        this.decimalValues[nX].copyValueFrom(values[nX]);
                    }
                }
            }
        }
    }


    @Override
    public final void copyValueFrom (IFastMessage message, int tag)
    {
        if (!(message instanceof IFastMessageExtension))
        {
            throw new IllegalArgumentException(getClass() + " cannot extract value from " + message.getClass() + " because it does not implement " + IFastMessageExtension.class);
        }

        // A null array from the message nulls this value; an empty one goes through set(double[])
        // and leaves an empty, non-null value.
        double [] values = ((IFastMessageExtension) message).getDoubleArrayValueAt(tag);

        if (null == values)
        {
            this.setToNull();
        }
        else
        {
            this.set(values);
        }
    }


    @Override
    public final void putValueToMessage (PrimitiveFieldInstruction instruction, IFastMessage message)
    {
        final int tag = instruction.getTag();

        if (message instanceof IFastMessageExtension)
        {
            ((IFastMessageExtension) message).setArrayValueByFieldTag(tag, this.toDoubleArray());
        }
        else if (this.isNull())
        {
            message.setNumericValueByFieldTag(tag, Double.NaN);
        }
        else if (null != this.decimalValues && 0 < this.decimalValues.length)
        {
            for (IDecimalValue value : this.decimalValues)
            {
                if (null != value)
                {
                    message.setNumericValueByFieldTag(tag, value.toDouble());
                }
            }
        }
    }


    @Override
    public final void set (IDecimalValue [] values)
    {
        // Stores the caller's array itself, not a copy, so later changes to it show through
        // toArray() and the other methods.
        this.decimalValues = values;
    }


    @Override
    public final IDecimalValue [] toArray()
    {
        // Returns the internal array, so callers can change this value through it.
        return this.decimalValues;
    }


    @Override
    public final void set (double [] values)
    {
        if (null == values)
        {
            this.setToNull();
        }
        else if (0 == values.length)
        {
            if (null == this.decimalValues || 0 < this.decimalValues.length)
            {
                this.decimalValues = new IDecimalValue[0];
            }
        }
        else
        {
            if (null == this.decimalValues || this.decimalValues.length != values.length)
            {
                this.decimalValues = new IDecimalValue[values.length];
            }

            // Same reuse rule as copyValueFrom: existing elements are overwritten in place with
            // set(double), and only null slots get a new DecimalValue.
            for (int nX = values.length - 1; 0 <= nX; nX--)
            {
                if (null == this.decimalValues[nX])
                {
                    this.decimalValues[nX] = new DecimalValue(values[nX]);
                }
                else
                {
                    this.decimalValues[nX].set(values[nX]);
                }
            }
        }
    }


    @Override
    public final double [] toDoubleArray()
    {
        // Builds a fresh double array on each call; a null value gives null, and null elements
        // become NaN, so elements [1.5, null] turn into {1.5, NaN}.
        if (null == this.decimalValues)
        {
            return null;
        }

        if (0 == this.decimalValues.length)
        {
            return new double[0];
        }

        double [] values = new double[this.decimalValues.length];

        for (int nX = this.decimalValues.length - 1; 0 <= nX; nX--)
        {
            values[nX] = (null != this.decimalValues[nX] ? this.decimalValues[nX].toDouble() : Double.NaN);
        }

        return values;
    }
    
    
    @Override
    public final void set (String source)
    {
        if (null == source)
        {
            this.setToNull();
        }
        else if (0 == source.length())
        {
            if (null == this.decimalValues || 0 < this.decimalValues.length)
            {
                this.decimalValues = new IDecimalValue[0];
            }
        }
        else
        {
            // String.split treats the delimiter as a regular expression and drops trailing empty
            // pieces, so a trailing delimiter adds no element, while empty pieces in the middle
            // become NaN. Text that is not a number makes Double.parseDouble throw
            // NumberFormatException.
            String [] values = source.split(ARRAY_VALUE_DELIMITER_STRING);
            if (null == this.decimalValues || this.decimalValues.length != values.length)
            {
                this.decimalValues = new IDecimalValue[values.length];
            }
            
            for (int nX = values.length - 1; 0 <= nX; nX--)
            {
                double doubleValue = (null == values[nX] || 0 >= values[nX].length() ?  Double.NaN : Double.parseDouble(values[nX]));
                if (null == this.decimalValues[nX])
                {
                    this.decimalValues[nX] = new DecimalValue(doubleValue);
                }
                else
                {
                    this.decimalValues[nX].set(doubleValue);
                }
            }
        }
    }

    
    @Override
    public final boolean isNull ()
    {
        return (null == this.decimalValues);
    }


    @Override
    public final void clear ()
    {
        // Clearing leaves the field null, not an empty array.
        this.setToNull();
    }


    @Override
    public final void setToNull ()
    {
        this.decimalValues = null;
    }
    
    
    @Override
    public final boolean equals (IFastMessage message, int tag)
    {
        if (message instanceof IFastMessageExtension)
        {
            double [] tagValues = ((IFastMessageExtension) message).getDoubleArrayValueAt(tag);
            double [] myValues = this.toDoubleArray();
    
            if (null == tagValues && null == myValues)
            {
                return true;
            }
    
            if (null == tagValues && null != myValues || null != tagValues && null == myValues)
            {
                return false;
            }
    
            if (tagValues.length != myValues.length)
            {
                return false;
            }
    
            // Positions where both sides are NaN count as equal, NaN against a number does not,
            // and numbers compare with !=, so 0.0 matches -0.0. For example {1.0, NaN} equals
            // {1.0, NaN} but not {1.0, 2.0}.
            for (int nX = tagValues.length - 1; 0 <= nX; nX--)
            {
                if (!Double.isNaN(tagValues[nX]) || !Double.isNaN(myValues[nX]))
                {
                    if (Double.isNaN(tagValues[nX]) && !Double.isNaN(myValues[nX]) || !Double.isNaN(tagValues[nX]) && Double.isNaN(myValues[nX]))
                    {
                        return false;
                    }
                    if (tagValues[nX] != myValues[nX])
                    {
                        return false;
                    }
                }
            }
    
            return true;
        }

        // Without IFastMessageExtension there is no array to read, so the result is false.
        return false;
    }
}
