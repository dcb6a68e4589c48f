package com.zalrizo.jms.eventsrvc.message;

import com.zalrizo.eventsrvc.event.ESEventBase;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

/**
  * Implements the corresponding JMS MapMessage interface.
  * @see javax.jms.MapMessage
  */

public class ESMapMessage extends ESEventBase implements MapMessage
{
    protected static final long serialVersionUID = 1L  ;

    /**
     * The map is created lazily by getMap, and a null map_ is treated as an empty body by every
     * reader.
     */
    protected HashMap map_ ;

    /**
     * Reads a boolean from the message
     */

    public boolean getBoolean(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            // A missing name makes getObject return null, so the converter throws
            // NullPointerException. Only MessageFormatException is rewrapped with the name;
            // NumberFormatException passes through unchanged.
            return ESDataTypeConverter.getBoolean(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }
    }

    /**
     * Reads a byte from the message
     */

    public byte getByte(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return ESDataTypeConverter.getByte(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }
    }

    /**
     * Reads a short from the message
     */

    public short getShort(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return ESDataTypeConverter.getShort(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }
    }

    /**
     * Reads a char from the message
     */

    public char getChar(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return ESDataTypeConverter.getChar(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }
    }

    /**
     * Reads an int from the message
     */

    public int getInt(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return ESDataTypeConverter.getInt(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }
    }

    /**
     * Reads a long from the message
     */

    public long getLong(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return ESDataTypeConverter.getLong(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }

    }

    /**
     * Reads a float from the message
     */

    public float getFloat(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return ESDataTypeConverter.getFloat(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }
    }

    /**
     * Reads a double from the message
     */

    public double getDouble(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return ESDataTypeConverter.getDouble(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }
    }

    /**
     * Reads a string from the message
     */

    public String getString(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return ESDataTypeConverter.getString(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }

    }

    /**
     * Reads a byte[] from the message
     */

    public byte[] getBytes(String name) throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return ESDataTypeConverter.getBytes(getObject(name)) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }
    }

    /**
     * Reads a Serializable from the message
     */

    public Object getObject(String name ) throws JMSException
    {
        // Returns the stored reference without a read-permission check. A byte[] is not copied.
        return (null != map_) ? map_.get(name) : null ;
    }

    /**
     * Gets an enumeration of the map names
     */

    public Enumeration getMapNames() throws JMSException
    {
        // The enumeration is backed by the live key set, so calling a setter while enumerating
        // causes a ConcurrentModificationException on the next element.
        return (null != map_) ? Collections.enumeration(map_.keySet())
                              : Collections.enumeration(Collections.emptySet()) ;
    }

    /**
     * Writes a boolean to the map under the given key
     */

    public void setBoolean(String name, boolean value) throws JMSException
    {
        checkBodyWritePermission();
        // put replaces any value already stored under the name. HashMap also accepts a null name.
        getMap().put(name,new Boolean(value)) ;
    }

    /**
     * Writes a byte to the map under the given key
     */

    public void setByte(String name, byte value) throws JMSException
    {
        checkBodyWritePermission();
        getMap().put(name,new Byte(value)) ;
    }

    /**
     * Writes a short to the map under the given key
     */

    public void setShort(String name,short value) throws JMSException
    {
        checkBodyWritePermission();
        getMap().put(name,new Short(value)) ;
    }

    /**
     * Writes a char to the map under the given key
     */

    public void setChar(String name, char value) throws JMSException
    {
        checkBodyWritePermission();
        getMap().put(name,new Character(value)) ;
    }

    /**
     * Writes an int to the map under the given key
     */

    public void setInt(String name, int value) throws JMSException
    {
        checkBodyWritePermission();
        getMap().put(name,new Integer(value)) ;
    }

    /**
     * Writes a long to the map under the given key
     */

    public void setLong(String name, long value) throws JMSException
    {
        checkBodyWritePermission();
        getMap().put(name,new Long(value)) ;
    }

    /**
     * Writes a float to the map under the given key
     */

    public void setFloat(String name,float value) throws JMSException
    {
        checkBodyWritePermission();
        getMap().put(name,new Float(value)) ;
    }

    /**
     * Writes a double to the map under the given key
     */

    public void setDouble(String name,double value) throws JMSException
    {
        checkBodyWritePermission();
        getMap().put(name,new Double(value)) ;
    }

    /**
     * Writes a String to the map under the given key
     */

    public void setString(String name, String value) throws JMSException
    {
        checkBodyWritePermission();
        // A null value is stored as is. itemExists then returns true for the name, while getString
        // throws NullPointerException.
        getMap().put(name,value) ;
    }

    /**
     * Writes a byte[] to the map under the given key
     */

    public void setBytes(String name, byte[] value) throws JMSException
    {
        checkBodyWritePermission();
        // Stores the caller's array itself, unlike the offset form, which copies.
        getMap().put(name,value) ;
    }

    /**
     * Writes a byte[] to the map under the given key (offset cannot be < zero)
     */

    public void setBytes(String name, byte[] value, int offset, int length)
                                      throws JMSException
    {
        checkBodyWritePermission();
        // A negative length throws NegativeArraySizeException. An offset and length that run past
        // the array end throw IndexOutOfBoundsException from arraycopy. For example, a 10-byte
        // array with offset 4 and length 6 copies bytes 4 to 9.
        byte[] wrapper = new byte[length] ;
        System.arraycopy(value,offset,wrapper,0,length) ;
        getMap().put(name,wrapper) ;
    }

    /**
     * Writes a Serializable object to the map under the given key
     */

    public void setObject(String name, Object value) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            // Runs before put, so a rejected value never reaches the map. Null gives
            // NullPointerException, which is not rewrapped.
            ESDataTypeConverter.checkObjectType(value) ;
            getMap().put(name,value) ;
        }
        catch (MessageFormatException mfe)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': "
                                             + mfe.getMessage()        );
        }

    }

    /**
     * Determines if an item exists in the map
     */

    public boolean itemExists(String name) throws JMSException
    {
        // Returns true even when the stored value is null.
        return (null != map_) ? map_.containsKey(name) : false ;
    }

    /**
     * Clears out the message body
     */

    @Override
    public void clearBody() throws JMSException
    {
        if (null != map_)
        {
            // The existing map object is emptied and kept rather than replaced.
            map_.clear() ;
        }

        super.clearBody() ;
    }

    /**
     * Creates a new ESMapMessage with the same field values
     */

    @Override
    public Object clone()
    {
        return super.clone() ;
    }

    /**
     * Overridden in order to ensure the message body is properly written when sending to a remote
     * consumer.
     */

    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        super.writeExternal(out) ;
        // map_ may be null and is written as null. getMap recreates it after reading. The order
        // must match readExternal.
        out.writeObject(map_) ;
    }

    /**
     * Overridden in order to ensure the message body is properly read when receiving from a remote
     * producer.
     */

    @Override
    public void readExternal( ObjectInput in, StringBuilder buf )
                                             throws IOException, ClassNotFoundException
    {
        super.readExternal(in,buf) ;
        // Throws ClassCastException if the next object is not a HashMap.
        map_ = (HashMap) in.readObject() ;
    }

    /*----------------------------------------*
     |             Support Methods
     *----------------------------------------*/

    /**
     * The message body contained in a HashMap
     */

    protected HashMap getMap()
    {
        if (null == map_)
        {
            // Only setters call getMap, so reading an untouched message never allocates a map.
            map_ = new HashMap() ;
        }

        return map_ ;
    }

}  //***** End of ESMapMessage *****
