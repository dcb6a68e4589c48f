package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.util.Util;

public final class DecimalValue implements IDecimalValue
{

        /**
         * Starts at 64, the same exponent clear() restores.
         */
        private int exponent = 64;
    
    
        private long mantissa = 0;


        private double doubleValue = Double.NaN;


    public DecimalValue()
    {
        super();
    }
    
    
    public DecimalValue(double value)
    {
        this.set(value);
    }

    
    public DecimalValue (IDecimalValue source)
    {
        this.copyValueFrom(source);
    }
    
    
    /**
     * Unlike set(int, long), this constructor also fills the cached double from the given pair.
     */
    public DecimalValue(int exponent, long mantissa)
    {
        this.exponent = exponent;
        this.mantissa = mantissa;
        this.doubleValue = Util.calculateDoubleValue(this.exponent, this.mantissa);
    }


    @Override
    public final boolean isNull ()
    {
        return this.isNaN();
    }

    
    @Override
    public final void setToNull ()
    {
        this.clear();
    }


    @Override
    public final void clear ()
    {
        this.doubleValue = Double.NaN;
        this.exponent = 64;
        this.mantissa = 0;
    }


    @Override
    public final void copyValueFrom (IPrimitiveValue source)
    {
        // Tested before the IDoubleValue branch so a decimal source passes its exact exponent,
        // mantissa and cached double across without a round trip through a double.
        if (source instanceof IDecimalValue)
        {
            IDecimalValue typedSource = (IDecimalValue) source;

            this.exponent = typedSource.getExponent();
            this.mantissa = typedSource.getMantissa();
            this.doubleValue = typedSource.toDouble();

        }
        else if (source instanceof IDoubleValue)
        {
            // Goes through set(double), so exponent and mantissa follow the copied value.
            this.set(((IDoubleValue) source).toDouble());
        }
        else if (source instanceof INumericValue)
        {
            INumericValue typedSource = (INumericValue) source;
            // A null numeric source becomes NaN; otherwise only its toLong() result is used, so
            // any fraction it holds is lost.
            if (typedSource.isNull())
            {
                this.set(Double.NaN);
            }
            else
            {
                this.set(typedSource.toLong());
            }
        }
        else if (null == source)
        {
            throw new IllegalArgumentException(getClass() + " cannot copy value from NULL source");
        }
        else
        {
            throw new IllegalArgumentException(getClass() + " cannot copy value from " + source.getClass());
        }

    }
    
    
    @Override
    public final double getValueFromMessage(IFastMessage message, int tag)
    {
        return message.getNumericValueAt(tag);
    }
    
    
    @Override
    public final void copyValueFrom(IFastMessage message, int tag)
    {
        this.set(this.getValueFromMessage(message, tag));
    }


    @Override
    public final void putValueToMessage (PrimitiveFieldInstruction instruction, IFastMessage message)
    {
        // Recomputes the double first so exponent and mantissa changes made by set(int, long) or
        // applyDeltaToValue are what reaches the message.
        this.doubleValue = Util.calculateDoubleValue(this.exponent, this.mantissa);
        
        message.setNumericValueByFieldTag(instruction.getTag(), this.toDouble());
    }

    
    public final void calculateDoubleValue()
    {
        this.doubleValue = Util.calculateDoubleValue(this.exponent, this.mantissa);
    }
    
    
    @Override
    public final boolean equals(IFastMessage message, int tag)
    {
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return 0 == Double.compare(this.toDouble(), this.getValueFromMessage(message, tag));
    }


    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (null == obj)
        {
            return false;
        }
        if (obj instanceof IDecimalValue)
        {
            IDecimalValue dv = (IDecimalValue) obj;
            // Compares the scaled pair only: two pairs with different exponents are unequal even
            // when they scale to the same number, and cached doubles are not looked at.
            return dv.getExponent() == this.exponent && dv.getMantissa() == this.mantissa;
        }
        else if (obj instanceof IDoubleValue)
        {
            return 0 == Double.compare(((IDoubleValue) obj).toDouble(), this.doubleValue);
        }
        else if (obj instanceof INumericValue)
        {
            INumericValue v = (INumericValue) obj;
            double d = this.toDouble();
            // NaN matches only a null numeric value; otherwise the long is widened to double, so
            // 3.5 never equals 3 while 3.0 does.
            return (Double.isNaN(d) && v.isNull()) ||  (!Double.isNaN(d) && !v.isNull() && v.toLong() == d);
        }
        
        return false;
    }


    @Override
    public final boolean isNaN ()
    {
        return Util.isExponentNaN(this.exponent);
    }


    @Override
    public final boolean isInfinity ()
    {
        return Util.isExponentInfinity(this.exponent);
    }


    @Override
    public final boolean isPositiveInfinity ()
    {
        return Util.isExponentPositiveInfinity(this.exponent);
    }


    @Override
    public final boolean isNegativeInfinity ()
    {
        return Util.isExponentNegativeInfinity(this.exponent);
    }
    
    
    @Override
    public final int getExponent()
    {
        return this.exponent;
    }
    
    
    @Override
    public final long getMantissa()
    {
        return this.mantissa;
    }
    
    
    @Override
    public final void set(int exp, long man)
    {
        this.exponent = exp;
        this.mantissa = man;
    }
    
    
    @Override
    public final void set(double value)
    {
        this.doubleValue = value;
        Util.calculateScaledNumber(value, this);
    }
    
    
    @Override
    public final void set(long value)
    {
        this.set((double) value);
    }
    
    
    @Override
    public final void set(int value)
    {
        this.set((double) value);
    }
    
    
    @Override
    public final void set(String value)
    {
        // Double.parseDouble throws NumberFormatException for text that is not a number and
        // NullPointerException for null.
        this.set(Double.parseDouble(value));
    }
    

    @Override
    public final double toDouble()
    {
        return this.doubleValue;
    }
    

    @Override
    public final long toLong()
    {
        // Casting truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; NaN casts to 0.
        return (long) this.toDouble();
    }
    
    
    @Override
    public final int toInt()
    {
        return (int) this.toDouble();
    }


    @Override
    public final void calculateDelta (INumericValue holder)
    {
        // Writes this value minus the holder into the holder itself, so on return the holder
        // carries the delta instead of the base.
        if (holder instanceof IDoubleValue)
        {
            IDoubleValue typedHolder = (IDoubleValue) holder;
            
            // Special values skip arithmetic: a null value nulls the holder, an infinite one is
            // passed on as its double, and a NaN or infinite base is replaced by a copy of this
            // value.
            if (this.isNull())
            {
                typedHolder.setToNull();
            }
            else if (this.isInfinity())
            {
                typedHolder.set(this.toDouble());
            }
            else if (typedHolder.isNaN() || typedHolder.isInfinity())
            {
                typedHolder.copyValueFrom(this);
            }
            else if (typedHolder instanceof IDecimalValue)
            {
                IDecimalValue doubleValueHolder = (IDecimalValue) typedHolder;
                
                final int holderExponent = doubleValueHolder.getExponent();
                final long holderMantissa = doubleValueHolder.getMantissa();
                
                // Exponent and mantissa subtract independently: this (exponent -2, mantissa 12345)
                // against a base of (-2, 12300) leaves the holder at (0, 45).
                final int finalExponent = this.exponent - holderExponent;
                final long finalMantissa = this.mantissa - holderMantissa;
                
                doubleValueHolder.set(finalExponent, finalMantissa);
            }
            else
            {
                // Holders that are not IDecimalValue get a plain difference of doubles, e.g. 10.5
                // against 10.0 leaves 0.5.
                typedHolder.set(this.doubleValue - typedHolder.toDouble());
            }
        }
        else
        {
            throw 
            new IllegalArgumentException(getClass() + " is unable to set delta into a "  + (null != holder ? holder.getClass() : "NULL") + " holder");
        }
    }
    
    
    @Override
    public final void applyDeltaToValue (INumericValue holder)
    {
        // The reverse of calculateDelta: this is the base, the holder is the delta, and the result
        // is stored in this.
        if (holder instanceof IDecimalValue)
        {
            IDecimalValue typedHolder = (IDecimalValue) holder;
            
            final int holderExponent = typedHolder.getExponent();
            // If either side is NaN or infinite, the holder's pair replaces this value as it is.
            if (Util.isExponentNaN(this.exponent) || Util.isExponentInfinity(this.exponent) || Util.isExponentNaN(holderExponent) || Util.isExponentInfinity(holderExponent))
            {
                this.set(typedHolder.getExponent(), typedHolder.getMantissa());
            }
            else
            {
                // Adds the parts independently, undoing calculateDelta: base (-2, 12300) plus
                // delta (0, 45) gives (-2, 12345).
                final int finalExponent = this.exponent + typedHolder.getExponent();
                final long finalMantissa = this.mantissa + typedHolder.getMantissa();
                this.set(finalExponent, finalMantissa);
            }
        }
        else if (holder instanceof IDoubleValue)
        {
            IDoubleValue typedHolder = (IDoubleValue) holder;
            
            // If any special value is involved, the delta's double becomes the new value;
            // otherwise the two doubles are summed and the sum goes through set(double).
            if (this.isNaN() || this.isInfinity() || typedHolder.isNaN() || typedHolder.isInfinity())
            {
                this.set(typedHolder.toDouble());
            }
            else
            {
                this.set(this.doubleValue + typedHolder.toDouble());
            }
        }
        else
        {
            throw 
            new IllegalArgumentException(getClass() + " is unable to apply delta of " + (null != holder ? holder.getClass() : "NULL"));
        }
    }

    
    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        // Shows the detailed [val, man, exp] form when the double is NaN or the exponent differs
        // from 64; only exponent 64 with a non-NaN double prints the bare double.
        if (Double.isNaN(this.doubleValue) || 64 != this.exponent)
        {
            double self = this.toDouble();
    
            sb.append("[val=").append(self);
            sb.append(", man=").append(this.getMantissa());
            sb.append(", exp=").append(this.getExponent());
            sb.append(']');
        }
        else
        {
            sb.append(this.toDouble());
        }
        
        return sb.toString();
    }
}
