/*
 * Static helpers that turn a stored message value into the primitive, String or byte[] a caller
 * asks for, plus a type check run before a value is stored or written. Each getter tests in the
 * same order: a non-null value of an accepted wrapper type is unboxed or widened, a String is
 * parsed where that method allows it, any other type throws MessageFormatException naming the
 * runtime class, and null falls through to a NullPointerException. The map message passes each
 * looked-up entry to these getters and rethrows MessageFormatException with the key name added.
 * The bytes message's writeObject and the map message's setObject call checkObjectType before
 * writing or storing. No state is kept, so calls need no order.
 */
package com.zalrizo.jms.eventsrvc.message;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * Provides helpers for converting JMS message values between data types
 */
public final class ESDataTypeConverter
{
    public static final boolean getBoolean(Object object) throws JMSException
    {
        if (null != object)
        {
            if (object instanceof Boolean)
            {
                return ((Boolean)object).booleanValue() ;
            }
            else if (object instanceof String)
            {
                // Boolean.valueOf yields true only for "true" in any letter case; any other text,
                // such as "yes" or "1", gives false rather than an error.
                return Boolean.valueOf((String)object).booleanValue() ;
            }
            else
            {
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to a boolean") ;
            }
        }

        // Null, as for a missing map key, ends here as an unchecked NullPointerException, which
        // the map message's catch of MessageFormatException does not intercept.
        throw new NullPointerException("Value does not exist") ;
    }

    public static final byte getByte(Object object) throws JMSException
    {
        if (null != object)
        {
            if (object instanceof Byte)
            {
                return ((Byte)object).byteValue() ;
            }
            else if (object instanceof String)
            {
                // Byte.valueOf throws NumberFormatException for text outside -128..127, such as
                // "300", or for non-numeric text; that exception is not turned into
                // MessageFormatException here, and the same holds for the other numeric parses
                // below.
                return Byte.valueOf((String)object).byteValue() ;
            }
            else
            {
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to a byte") ;
            }
        }

        throw new NullPointerException("Value does not exist") ;
    }

    public static final byte[] getBytes(Object object) throws JMSException
    {
        if (null != object)
        {
            if (object instanceof byte[])
            {
                // The stored array itself is returned, not a copy, so a caller that changes it
                // changes the stored value too.
                return (byte[])object ;
            }
            else
            {
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to a byte[]") ;
            }
        }

        throw new NullPointerException("Value does not exist") ;
    }

    public static final char getChar(Object object) throws JMSException
    {
        if (null != object)
        {
            // Only a Character converts; there is no String branch, so even the one-letter string
            // "a" is refused.
            if (object instanceof Character)
            {
                return ((Character)object).charValue() ;
            }
            else
            {
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to a char") ;
            }
        }

        throw new NullPointerException("Value does not exist") ;
    }

    public static final double getDouble(Object object) throws JMSException
    {
        if (null != object)
        {
            if (object instanceof Double)
            {
                return ((Double)object).doubleValue() ;
            }
            else if (object instanceof Float)
            {
                // A Float is widened to double, so 0.1f comes back as 0.10000000149011612, not
                // 0.1.
                return ((Float)object).doubleValue() ;
            }
            else if (object instanceof String)
            {
                return Double.valueOf((String)object).doubleValue() ;
            }
            else
            {
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to a double") ;
            }
        }

        throw new NullPointerException("Value does not exist") ;
    }

    public static final float getFloat(Object object) throws JMSException
    {
        if (null != object)
        {
            // There is no Double branch, so a stored double is never narrowed to float and instead
            // throws.
            if (object instanceof Float)
            {
                return ((Float)object).floatValue() ;
            }
            else if (object instanceof String)
            {
                return Float.valueOf((String)object).floatValue() ;
            }
            else
            {
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to a float") ;
            }
        }

        throw new NullPointerException("Value does not exist") ;
    }

    public static final int getInt(Object object) throws JMSException
    {
        if (null != object)
        {
            // Integer, String, Short and Byte convert; a Long is refused because narrowing it
            // could lose high bits.
            if (object instanceof Integer)
            {
                return ((Integer)object).intValue() ;
            }
            else if (object instanceof String)
            {
                return Integer.valueOf((String)object).intValue() ;
            }
            else if (object instanceof Short)
            {
                return ((Short)object).intValue() ;
            }
            else if (object instanceof Byte)
            {
                return ((Byte)object).intValue() ;
            }
            else
            {
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to an int") ;
            }
        }

        throw new NullPointerException("Value does not exist") ;
    }

    public static final long getLong(Object object) throws JMSException
    {
        if (null != object)
        {
            // Long, Integer, String, Short and Byte convert, each widening without loss; Float and
            // Double are refused.
            if (object instanceof Long)
            {
                return ((Long)object).longValue() ;
            }
            else if (object instanceof Integer)
            {
                return ((Integer)object).longValue() ;
            }
            else if (object instanceof String)
            {
                return Long.valueOf((String)object).longValue() ;
            }
            else if (object instanceof Short)
            {
                return ((Short)object).longValue() ;
            }
            else if (object instanceof Byte)
            {
                return ((Byte)object).longValue() ;
            }
            else
            {
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to a long") ;
            }
        }

        throw new NullPointerException("Value does not exist") ;
    }

    public static final short getShort(Object object) throws JMSException
    {
        if (null != object)
        {
            // Short, String and Byte convert; an Integer is refused even when its value fits, such
            // as 5.
            if (object instanceof Short)
            {
                return ((Short)object).shortValue() ;
            }
            else if (object instanceof String)
            {
                return Short.valueOf((String)object).shortValue() ;
            }
            else if (object instanceof Byte)
            {
                return ((Byte)object).shortValue() ;
            }
            else
            {
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to a short") ;
            }
        }

        throw new NullPointerException("Value does not exist") ;
    }

    public static final String getString(Object object) throws JMSException
    {
        if (null != object)
        {
            // Every wrapper type converts through its toString, so Integer 42 gives "42", Boolean
            // true gives "true" and Double 1.0 gives "1.0".
            if (object instanceof String)
            {
                return (String)object ;
            }
            else if (object instanceof Character)
            {
                return ((Character)object).toString() ;
            }
            else if (object instanceof Integer)
            {
                return ((Integer)object).toString() ;
            }
            else if (object instanceof Double)
            {
                return ((Double)object).toString() ;
            }
            else if (object instanceof Long)
            {
                return ((Long)object).toString() ;
            }
            else if (object instanceof Float)
            {
                return ((Float)object).toString() ;
            }
            else if (object instanceof Short)
            {
                return ((Short)object).toString() ;
            }
            else if (object instanceof Boolean)
            {
                return ((Boolean)object).toString() ;
            }
            else if (object instanceof Byte)
            {
                return ((Byte)object).toString() ;
            }
            else
            {
                // A byte[] value ends here, since no branch turns an array into text.
                throw new MessageFormatException("Unable to convert "
                                                 +object.getClass().getName()+" to a string") ;
            }
        }

        throw new NullPointerException("Value does not exist") ;
    }

    /**
     * Ensures an object is one of the allowable data types for the ObjectMessage
     * @param object The object to check
     * @throws NullPointerException Thrown if object is null
     * @throws MessageFormatException Thrown when the object is not of a permitted data type
     */
    public static final void checkObjectType(Object object) throws JMSException
    {
        // A null value throws an unchecked NullPointerException rather than a JMSException, so
        // callers that catch only MessageFormatException let it pass through.
        if (null == object)
        {
            throw new NullPointerException("Object cannot be null");
        }
        else if (!(object instanceof Serializable)
                 && !(object instanceof String)
                 && !(object instanceof Double)
                 && !(object instanceof Long)
                 && !(object instanceof Integer)
                 && !(object instanceof Float)
                 && !(object instanceof Short)
                 && !(object instanceof Boolean)
                 && !(object instanceof byte[])
                 && !(object instanceof Byte))
        {
            // Reached only when the object is neither Serializable nor one of the listed types;
            // for example a java.util.Date passes through the Serializable test, while a plain
            // Object instance is rejected here.
            throw new MessageFormatException(object.getClass().getName()
                                             +" is not a permitted object data type") ;
        }
    }


}  //***** End of ESDataTypeConverter *****
