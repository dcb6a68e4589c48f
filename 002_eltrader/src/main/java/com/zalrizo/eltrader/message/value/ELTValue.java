/*
 * Wraps the parent Value with static valueOf factories that pick a numeric type code from the
 * argument's Java type and then store the value through the matching setValue overload. The double
 * setter rejects positive and negative infinity before delegating, so every path here that stores
 * a double, including valueOf(Object) with a Double, throws on infinity. The millisecond accessors
 * read and write the plain long value, while the nanosecond accessors pass straight through to the
 * parent.
 */
package com.zalrizo.eltrader.message.value;

import com.zalrizo.util.value.Value;

/** A specialized Value class for use in ELTMessage-s.
 * <p>
 * It makes the following changes to the ordinary Value class:
 * <ul>
 * <li> Infinity is not allowed as double value.
 * <li> We provide methods getMillisSinceEpoch - setMillisSinceEpoch
 * which work with milliSeconds instead of nanoSeconds.
 * <li> We have helper valueOf-values to go from primitives to an
 * ELTValue.
 * </ul>
 */
public class ELTValue extends Value
{
    /**
     * Shared instance holding "N/A" under type code 3, the same code valueOf(String) uses.
     */
    public static ELTValue UNDEFINED_VALUE = new ELTValue("N/A",3); 
    
    public ELTValue()
    {
        // Type code 0 is the type ELTValuePool resets pooled instances to, and its getInstance
        // builds new values through this constructor when the pool is empty.
        this(0);
    }
    public ELTValue(int type)
    {
        super(type);
    }
    public ELTValue(String value, int type)
    {
        super(value,type);
    }
    public ELTValue(Value other)
    {
        super(other);
    }
    /**
     * Dispatches on the runtime class in the order shown. A null argument yields null, and an
     * ELTValue is copied into a new instance rather than returned as is. Any other class throws
     * IllegalArgumentException. For example, an Integer 5 becomes a value of type 1 holding 5.
     */
    public static final ELTValue valueOf(Object object)
    {
        if (null == object)
            return null;
        ELTValue val;
        
        if (object instanceof ELTValue)
            val = new ELTValue((ELTValue)object);
        else if (object instanceof String)
        {
            val = new ELTValue((String)object,3);
        }
        else if (object instanceof Integer)
        {
            val = new ELTValue(1);
            val.setValue(((Integer)object).intValue());
        }
        else if (object instanceof Long)
        {
            val = new ELTValue(10);
            val.setValue(((Long)object).longValue());
        }
        else if (object instanceof Double)
        {
            val = new ELTValue(2);
            // Goes through the overridden setValue(double), so a Double holding infinity throws
            // here; NaN is not infinite and is stored.
            val.setValue(((Double)object).doubleValue());
        }
        else if (object instanceof java.util.Date)
        {
            val = new ELTValue(7);
            // A Date is stored as its getTime() milliseconds through the long setter, the same
            // value getMillisSinceEpoch reads back.
            val.setValue(((java.util.Date)object).getTime());
        }
        else if (object instanceof Character)
        {
            val = new ELTValue(24);
            val.setValue(((Character)object).charValue());
        }
        else if (object instanceof Boolean)
        {
            val = new ELTValue(11);
            val.setValue(((Boolean)object).booleanValue());
        }
        else
        {
            throw new IllegalArgumentException("Cannot create ELTValue " +
                                               "from value of type " +
                                               object.getClass());
        }
        return val;
    }
    public static final ELTValue valueOf(int value)
    {
        ELTValue result = new ELTValue(1);
        result.setValue(value);
        return result;
    }

    public static final ELTValue valueOf(long value)
    {
        ELTValue result = new ELTValue(10);
        result.setValue(value);
        return result;
    }
    public static final ELTValue valueOf(double value)
    {
        ELTValue result = new ELTValue(2);
        result.setValue(value);
        return result;
    }
    public static final ELTValue valueOf(char value)
    {
        ELTValue result = new ELTValue(24);
        result.setValue(value);
        return result;
    }
    public static final ELTValue valueOf(String value)
    {
        // Unlike the primitive overloads, which always build a value, a null String returns null.
        if (null == value)
            return null;
        ELTValue result = new ELTValue(3);
        result.setValue(value);
        return result;
    }
    public static final ELTValue valueOf(boolean value)
    {
        ELTValue result = new ELTValue(11);
        result.setValue(value);
        return result;
    }

    /** Set the value to a given char.
     */
    public final void setValue(char newValue)
    {
        super.setValue(newValue);
    }
    /** Set the value to a given int.
     */
    public final void setValue(int newValue)
    {
        super.setValue(newValue);
    }
    /** Set the value to a given long.
     */
    public final void setValue(long newValue)
    {
        super.setValue(newValue);
    }
    /** Set the value to a given double.
     */
    public final void setValue(double newValue)
    {
        // The check runs before delegating, so on failure the stored value and type are left as
        // they were.
        if (Double.isInfinite(newValue))
            throw new IllegalArgumentException("Double value cannot be " +
                                               "Infinite.");
        super.setValue(newValue);
    }
    /**
     * Returns the raw long value, so setMillisSinceEpoch(1500) followed by this call returns 1500.
     * Neither millisecond accessor touches the type code.
     */
    public long getMillisSinceEpoch()
    {
        return super.longValue();
    }
    public void setMillisSinceEpoch(long milliSeconds)
    {
        super.setValue(milliSeconds);
    }
    /**
     * Both nanosecond accessors delegate unchanged; no conversion to or from the millisecond value
     * happens in this class.
     */
    public long getNanosSinceEpoch()
    {
        return super.getNanosSinceEpoch();
    }

    public void setNanosSinceEpoch(long nanoSeconds)
    {
        super.setNanosSinceEpoch(nanoSeconds);
    }
    
    private static final long serialVersionUID = 6104398089885584895L;
}
