/*
 * Represents a FAST array of doubles as an array of IDoubleValue holders, with a null array
 * standing for a null field and a zero-length array for an empty one. set(double[]), set(String)
 * and copyValueFrom resize only on a length change and otherwise overwrite the existing holders,
 * creating DoubleValue objects only where a slot is null. Whole-array transfer to and from
 * messages goes through IFastMessageExtension; for other messages copyValueFrom(message, tag)
 * throws, putValueToMessage writes element by element and equals reports false. The class can be
 * subclassed, but each of its methods is final.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;

public class DoubleArrayValue implements IDoubleArrayValue
{
    
            /**
             * Null exactly when isNull() is true; individual slots can also be null and read back
             * as NaN.
             */
            private IDoubleValue[] doubleValues;
    
    
    public DoubleArrayValue()
    {
        super();
    }
    
    
    public DoubleArrayValue (double [] values)
    {
        this.set(values);
    }
    
    
    @Override
    public final void copyValueFrom (IPrimitiveValue source)
    {
        // Passing null leaves the array untouched instead of nulling it.
        if (null == source)
        {
            return;
        }

        if (!(source instanceof IDoubleArrayValue))
        {        
            throw new IllegalArgumentException(getClass() + " cannot copy array values from " + source.getClass());
        }

        IDoubleArrayValue typedSource = (IDoubleArrayValue) source;
            
        if (typedSource.isNull())
        {
            this.setToNull();
        }
        else
        {
            IDoubleValue [] values = typedSource.toArray();
            if (null == values)
            {
                this.setToNull();
            }
            else if (0 == values.length)
            {
                if (null == this.doubleValues || 0 < this.doubleValues.length)
                {
                    this.doubleValues = new IDoubleValue[0];
                }
            }
            else
            {
                // Keeps the existing array and its holders when the length matches, so repeated
                // copies of same-sized arrays allocate nothing new.
                if (null == this.doubleValues || this.doubleValues.length != values.length)
                {
                    this.doubleValues = new IDoubleValue[values.length];
                }

                // Fills from the last index down; each slot either gets a new DoubleValue built
                // from the source element or copies into the holder already there.
                for (int nX = values.length - 1; 0 <= nX; nX--)
                {
                    if (null == this.doubleValues[nX])
                    {
                        this.doubleValues[nX] = new DoubleValue(values[nX]);
                    }
                    else
                    {
                        this.doubleValues[nX].copyValueFrom(values[nX]);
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
        else if (null != this.doubleValues && 0 < this.doubleValues.length)
        {
            for (IDoubleValue value : this.doubleValues)
            {
                if (null != value)
                {
                    message.setNumericValueByFieldTag(tag, value.toDouble());
                }
            }
        }
    }
    
    
    @Override
    public final void set (IDoubleValue [] values)
    {
        // Keeps the given array itself, so the caller and this value share it from then on.
        this.doubleValues = values;
    }


    @Override
    public final IDoubleValue [] toArray()
    {
        // Returns the live internal array, not a copy.
        return this.doubleValues;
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
            // Reallocates only when coming from null or from a non-empty array, so an empty value
            // stays on its existing array.
            if (null == this.doubleValues || 0 < this.doubleValues.length)
            {
                this.doubleValues = new IDoubleValue[0];
            }
        }
        else
        {
            if (null == this.doubleValues || this.doubleValues.length != values.length)
            {
                this.doubleValues = new IDoubleValue[values.length];
            }

            // Overwrites holders already present through set(double), so same-length updates reuse
            // every element object.
            for (int nX = values.length - 1; 0 <= nX; nX--)
            {
                if (null == this.doubleValues[nX])
                {
                    this.doubleValues[nX] = new DoubleValue(values[nX]);
                }
                else
                {
                    this.doubleValues[nX].set(values[nX]);
                }
            }
        }
    }
    

    @Override
    public final double [] toDoubleArray()
    {
        if (null == this.doubleValues)
        {
            return null;
        }
        
        if (0 == this.doubleValues.length)
        {
            return new double[0];
        }

        double [] values = new double[this.doubleValues.length];

        // Produces a new array each time; for holders {2.5, null} it returns {2.5, NaN}.
        for (int nX = this.doubleValues.length - 1; 0 <= nX; nX--)
        {
            values[nX] = (null != this.doubleValues[nX] ? this.doubleValues[nX].toDouble() : Double.NaN);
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
            if (null == this.doubleValues || 0 < this.doubleValues.length)
            {
                this.doubleValues = new IDoubleValue[0];
            }
        }
        else
        {
            // Splits on ARRAY_VALUE_DELIMITER_STRING as a regular expression. String.split drops
            // trailing empty pieces, so a trailing delimiter adds no element, while empty pieces
            // inside map to NaN. Text that is not a number makes Double.parseDouble throw
            // NumberFormatException.
            String [] values = source.split(ARRAY_VALUE_DELIMITER_STRING);
            if (null == this.doubleValues || this.doubleValues.length != values.length)
            {
                this.doubleValues = new IDoubleValue[values.length];
            }
            
            for (int nX = values.length - 1; 0 <= nX; nX--)
            {
                double doubleValue = (null == values[nX] || 0 >= values[nX].length() ?  Double.NaN : Double.parseDouble(values[nX]));
                if (null == this.doubleValues[nX])
                {
                    this.doubleValues[nX] = new DoubleValue(doubleValue);
                }
                else
                {
                    this.doubleValues[nX].set(doubleValue);
                }
            }
        }
    }
    
    
    @Override
    public final boolean isNull ()
    {
        return (null == this.doubleValues);
    }


    @Override
    public final void clear ()
    {
        // Clearing leaves the field null, not empty.
        this.setToNull();
    }


    @Override
    public final void setToNull ()
    {
        this.doubleValues = null;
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
    
            // NaN on both sides is accepted, NaN against a number fails, and numbers compare with
            // !=, so 0.0 equals -0.0. For example {NaN, 3.0} equals {NaN, 3.0} but not {1.0, 3.0}.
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

        // No array can be read from a message without IFastMessageExtension, so it never matches.
        return false;
    }
}
