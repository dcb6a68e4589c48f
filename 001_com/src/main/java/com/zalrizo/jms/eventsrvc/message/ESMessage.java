/*
 * Implements a JMS Message for the event service that holds the standard header fields and a
 * property map created on first write, and gates property and body access with read and write
 * flags. writeHeaderExternal encodes the header to the context's object stream as topic ids, fixed
 * fields and the property map. readHeaderExternal reads the same fields in the same order,
 * resolves the topic ids through the read context, and then makes the message read-only. A cached
 * SerializedData header is dropped when the destination changes and replaced with an empty one in
 * the copy constructor. Static helpers supply the byte images of an object-stream header and reset
 * marker, length-prefix framing and skipping of leftover input.
 */
package com.zalrizo.jms.eventsrvc.message;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.IESEventReadExternalContext;
import com.zalrizo.eventsrvc.event.IESEventWriteExternalContext;
import com.zalrizo.util.CopyBufferedInputStream;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UtilityFunctions;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public class ESMessage implements IExternalizable, Cloneable, Message 
{   
    public static boolean IsAdminMessage_ = false;
    
    protected static final long serialVersionUID=1L;
    
    /**
     * Holds the bytes a new ObjectOutputStream writes when constructed, captured by the static
     * block below; it stays null if that block logs an IOException.
     */
    private static byte[] objectStreamHeader;        
    /**
     * Constructing the ObjectOutputStream writes the stream header at once, and flush pushes it
     * into byteOut, so the first toByteArray returns only the header.
     */
    static
    {        
    	try
    	{
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(4);
            ObjectOutputStream ostream = new ObjectOutputStream(byteOut);
            ostream.flush();
            objectStreamHeader = byteOut.toByteArray();
            
            // Emptying byteOut before reset() makes the second capture hold only the reset marker
            // that reset() writes, with no header bytes in front of it.
            byteOut.reset();
            ostream.reset();
            ostream.flush();
            // Assigning this field before its declaration is legal in a static block, and the
            // value survives because the declaration below has no initializer.
            objectStreamReset = byteOut.toByteArray();
    	}
    	catch(IOException e)
    	{
    		GlobalSystem.getLogFacility().error().write(e);
    	}
    }
    
    /**
     * Byte image of an ObjectOutputStream reset marker; null if the static block failed.
     */
    private static byte[] objectStreamReset;    
    
    protected Destination destination_;
    protected Destination replyTo_;
    protected String correlationId_;
    protected boolean redelivered_;
    protected String messageId_;
    protected int deliveryMode_;
    protected long expiration_;
    protected long timestamp_;
    protected int priority_;
    protected String type_;       
    /**
     * Stays null until a property is written or a positive size is passed to the constructor;
     * volatile so the double-checked creation in getPropertiesMap publishes the map to other
     * threads.
     */
    protected volatile HashMap<String, Object>  properties_;
    
    /**
     * These flags gate the property and body checks below; readHeaderExternal clears both write
     * flags, and clearProperties and clearBody set them back.
     */
    protected transient boolean arePropertiesWriteable_;
    protected transient boolean arePropertiesReadable_;    
    protected transient boolean isBodyWriteable_;
    protected transient boolean isBodyReadable_;
    protected transient boolean wasPublished_;
    /**
     * Can only be set before setWasPublished is called; once the flag is set there is no way to
     * clear it.
     */
    protected transient IESMessageCallback callBack_;    
    /**
     * Cached encoded header; an entry with length 0 and null data means nothing is cached.
     */
    protected transient SerializedData serializedEventHeader_;

    public ESMessage()
    {
        // Passing 0 leaves properties_ null, so no map is allocated until the first property is
        // set.
        this(0);
    }
    
	/**
	 * propertyMapSize is only tested for being positive; it is not used as the map's capacity.
	 */
	public ESMessage(int propertyMapSize)
	{
		super();

		try
		{
		    // The type defaults to the runtime class name, so a subclass instance reports its own
		    // fully qualified name.
		    setJMSType(getClassName());
			setJMSPriority(DEFAULT_PRIORITY);
			setJMSDeliveryMode(DeliveryMode.PERSISTENT);
			arePropertiesWriteable_ = true;
			arePropertiesReadable_ = true;
			isBodyWriteable_ = true;
			isBodyReadable_ = true;
	        if (0 < propertyMapSize)
	        {
	        	properties_ = createPropertiesContainer();
	        }
		}
		catch (JMSException e)
		{
		    GlobalSystem.getLogFacility().error().write(e);
		    // Any failure while setting the defaults is logged and rethrown unchecked, so a
		    // constructor never returns a half-initialised message.
		    throw new IllegalStateException(e);
		}        
	}
	
	/**
	 * Copies the header fields and permission flags, and makes a shallow copy of the property map,
	 * so property values are shared. The callback and published flag are not copied, so the copy
	 * starts unpublished with no callback.
	 */
	protected ESMessage(ESMessage copyFrom)
	{
	    destination_ = copyFrom.destination_;
	    replyTo_ = copyFrom.replyTo_;
	    correlationId_ = copyFrom.correlationId_;
	    redelivered_ = copyFrom.redelivered_;
	    messageId_ = copyFrom.messageId_;
	    deliveryMode_ = copyFrom.deliveryMode_;
	    expiration_ = copyFrom.expiration_;
	    timestamp_ = copyFrom.timestamp_;
	    priority_ = copyFrom.priority_;
	    type_ = copyFrom.type_;
	    
	    if (null != copyFrom.properties_)
	    {
	        properties_ = (HashMap<String, Object>) copyFrom.properties_.clone();
	    }
        
        arePropertiesWriteable_ = copyFrom.arePropertiesWriteable_;
        arePropertiesReadable_ = copyFrom.arePropertiesReadable_;
        isBodyWriteable_ = copyFrom.isBodyWriteable_;
        isBodyReadable_ = copyFrom.isBodyReadable_;       
        // The copy gets an empty SerializedData rather than null, so it has no cached header and
        // must be encoded afresh.
        setSerializedHeader(null, 0);
	}

	public String getJMSMessageID() throws JMSException 
	{
	    return messageId_;
	}

	public void setJMSMessageID(String id) throws JMSException 
	{
	    messageId_ = id;
	}

	public long getJMSTimestamp() throws JMSException 
	{
	    return timestamp_;
	}

	public void setJMSTimestamp(long timestamp) throws JMSException 
	{
	    timestamp_ = timestamp;
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException 
	{
	    // Correlation ids are only supported as strings; both byte-array accessors throw every
	    // time.
	    throw new JMSException("Event service does not support CorrelationIDAsBytes because it is not portable.");
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException 
	{
        throw new JMSException("Event service does not support CorrelationIDAsBytes because it is not portable.");
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException 
	{
	    correlationId_ = correlationID;
	}

	public String getJMSCorrelationID() throws JMSException 
	{
	    return correlationId_;
	}

	public Destination getJMSReplyTo() throws JMSException 
	{
        return replyTo_;
	}

	public void setJMSReplyTo(Destination replyTo) throws JMSException 
	{
        replyTo_ = replyTo;
	}

	public Destination getJMSDestination() throws JMSException 
	{
        return destination_;
	}

	public void setJMSDestination(Destination destination) throws JMSException 
	{
        // The cached header is dropped only when a non-null destination is replaced by a different
        // one, including null. Setting the first destination keeps whatever header is cached.
        if (null != destination_) 
        {
            if (!destination_.equals(destination))
            {
            	// Destination changed: discard the serialized header.
            	setSerializedHeader(null, 0);
            }
        }
        
        destination_ = destination;
	}

	public int getJMSDeliveryMode() throws JMSException 
	{
        return deliveryMode_;
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException 
	{
        deliveryMode_ = deliveryMode;
	}

	public boolean getJMSRedelivered() throws JMSException 
	{
        return redelivered_;
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException 
	{
        redelivered_ = redelivered;
	}

	public String getJMSType() throws JMSException 
	{
        return type_;
	}

	public void setJMSType(String type) throws JMSException 
	{
        type_ = type;
	}

	public long getJMSExpiration() throws JMSException 
	{
        return expiration_;
	}

	public void setJMSExpiration(long expiration) throws JMSException 
	{
        expiration_ = expiration;
	}

	public int getJMSPriority() throws JMSException 
	{
        return priority_;
	}

	public void setJMSPriority(int priority) throws JMSException 
	{
        priority_ = priority;
	}

	/**
	 * Empties the map but keeps it allocated, and makes properties writable again; readability is
	 * not changed.
	 */
	public void clearProperties() throws JMSException 
	{
	    if (null != properties_)
	    {
		    properties_.clear();
	    }
	    arePropertiesWriteable_ = true;
	}

	/**
	 * Unlike the typed getters, this does no read-permission check.
	 */
	public boolean propertyExists(String name) throws JMSException 
	{
	    return null != properties_ ? properties_.containsKey(name) : false;
	}

	/**
	 * Each typed getter checks read permission, fetches the raw value, and converts it with
	 * ESDataTypeConverter; a conversion error is rethrown with the property name added to the
	 * message.
	 */
	public boolean getBooleanProperty(String name) throws JMSException 
	{
        checkPropertiesReadPermission();
        
        try
        {
            return ESDataTypeConverter.getBoolean(getObjectProperty(name));
        }
        catch (MessageFormatException e)
        {
            throw new MessageFormatException("Unable to get value for '" + name + "': " + e.getMessage());
        }
	}

	public byte getByteProperty(String name) throws JMSException 
	{
        checkPropertiesReadPermission();
        
        try
        {
            return ESDataTypeConverter.getByte(getObjectProperty(name));
        }
        catch (MessageFormatException e)
        {
            throw new MessageFormatException("Unable to get value for '" + name + "': " + e.getMessage());
        }
	}

	public short getShortProperty(String name) throws JMSException 
	{
        checkPropertiesReadPermission();

        try
        {
            return ESDataTypeConverter.getShort(getObjectProperty(name));
        }
        catch (MessageFormatException e)
        {
            throw new MessageFormatException("Unable to get value for '" + name + "': " + e.getMessage());
        }
	}

	public int getIntProperty(String name) throws JMSException 
	{
        checkPropertiesReadPermission();
        
        try
        {
            return ESDataTypeConverter.getInt(getObjectProperty(name));
        }
        catch (MessageFormatException e)
        {
            throw new MessageFormatException("Unable to get value for '" + name + "': " + e.getMessage());
        }
	}

	public long getLongProperty(String name) throws JMSException 
	{
        checkPropertiesReadPermission();
        
        try
        {
            return ESDataTypeConverter.getLong(getObjectProperty(name));
        }
        catch (MessageFormatException e)
        {
            throw new MessageFormatException("Unable to get value for '" + name + "': " + e.getMessage());
        }
	}

	public float getFloatProperty(String name) throws JMSException 
	{
        checkPropertiesReadPermission();
        
        try
        {       
            return ESDataTypeConverter.getFloat(getObjectProperty(name));
        }
        catch (MessageFormatException e)
        {
            throw new MessageFormatException("Unable to get value for '" + name + "': " + e.getMessage());
        }
	}

	public double getDoubleProperty(String name) throws JMSException 
	{
        checkPropertiesReadPermission();
        
        try
        {
            return ESDataTypeConverter.getDouble(getObjectProperty(name));
        }
        catch (MessageFormatException e)
        {
            throw new MessageFormatException("Unable to get value for '" + name + "': " + e.getMessage());
        }
	}

	public String getStringProperty(String name) throws JMSException 
	{
        checkPropertiesReadPermission();
        
        try
        {
        	return ESDataTypeConverter.getString(getObjectProperty(name));
        }
        catch (MessageFormatException e)
        {
            throw new MessageFormatException("Unable to get value for '" + name + "': " + e.getMessage());
        }
	}

	/**
	 * No read-permission check here; returns null both when no map exists and when the name is
	 * absent.
	 */
	public Object getObjectProperty(String name) throws JMSException 
	{
	    return null != properties_ ? properties_.get(name) : null;
	}

	public Enumeration<String> getPropertyNames() throws JMSException 
	{
	    // The enumeration walks the live key set, so adding a new property while enumerating can
	    // fail with ConcurrentModificationException.
	    return null != properties_ ? Collections.enumeration(properties_.keySet()) : Collections.<String>emptyEnumeration();
	}

	/**
	 * Each typed setter checks write permission before getPropertiesMap, so a rejected write never
	 * allocates the map; primitive values are stored boxed.
	 */
	public void setBooleanProperty(String name, boolean value) throws JMSException 
	{
        checkPropertiesWritePermission();
        getPropertiesMap().put(name, value);
	}

	public void setByteProperty(String name, byte value) throws JMSException 
	{
        checkPropertiesWritePermission();
        getPropertiesMap().put(name, value);
	}

	public void setShortProperty(String name, short value) throws JMSException 
	{
        checkPropertiesWritePermission();
        getPropertiesMap().put(name, value);
	}

	public void setIntProperty(String name, int value) throws JMSException 
	{
        checkPropertiesWritePermission();
        getPropertiesMap().put(name, value);
	}

	public void setLongProperty(String name, long value) throws JMSException 
	{
        checkPropertiesWritePermission();
        getPropertiesMap().put(name, new Long(value));
	}

	public void setFloatProperty(String name, float value) throws JMSException 
	{
        checkPropertiesWritePermission();
        getPropertiesMap().put(name, new Float(value));
	}

	public void setDoubleProperty(String name, double value) throws JMSException 
	{
        checkPropertiesWritePermission();
        getPropertiesMap().put(name, new Double(value));
	}

	public void setStringProperty(String name, String value) throws JMSException 
	{
        checkPropertiesWritePermission();
        getPropertiesMap().put(name, value);
	}

	public void setObjectProperty(String name, Object value) throws JMSException 
	{
        checkPropertiesWritePermission();
                
        try
        {
            // The type is validated before the map is fetched, so an unsupported value leaves the
            // map unchanged and unallocated.
            ESDataTypeConverter.checkObjectType(value);
            getPropertiesMap().put(name, value);
        }
        catch (MessageFormatException e)
        {
            throw new MessageFormatException("Cannot set the value for '" + name + "': " + e.getMessage());
        }
	}

	public void acknowledge() throws JMSException 
	{
		// Do nothing
	}

	/**
	 * Only the write flag is reset here; this class holds no body data to clear.
	 */
	public void clearBody() throws JMSException 
	{
	    isBodyWriteable_ = true;
	}
	
    public IESMessageCallback getCallback()
    {
        return callBack_;
    }

    public void setCallback(IESMessageCallback callback)
    {
        // Changing the callback after publishing is rejected with an unchecked exception.
        if (wasPublished())
        {
            throw new IllegalStateException("Setting callback is not permitted after message has been published.");
        }
        this.callBack_ = callback;
    }

    public boolean wasPublished()
    {
        return wasPublished_;
    }

    public void setWasPublished()
    {
        wasPublished_ = true;
    }

	public Object clone()
	{
        ESMessage copy = null;

        try
        {
            // super.clone copies every field, including the callback, published flag and cached
            // header reference, unlike the copy constructor. Only the property map is copied
            // again, and that copy is shallow.
            copy = (ESMessage)super.clone();
            
            if (null != properties_)
            {
            	copy.properties_ = (HashMap<String, Object>)properties_.clone();
            }
        }
        catch (CloneNotSupportedException e)
        {
            // Not expected to happen because the class implements Cloneable; the caller gets null
            // if it does.
            GlobalSystem.getLogFacility().error().write(e);
            copy = null;
        }
        
        return copy;
	}
	 
    public void writeExternal(ObjectOutput out) throws IOException
    {
    }
    
    /**
     * The field order here must match readHeaderExternal exactly. The destination and reply-to
     * must be ESTopic instances, and the destination must be non-null because no sentinel is
     * written for it.
     */
    protected void writeHeaderExternal(IESEventWriteExternalContext eventContext) throws IOException
    {        
        final ObjectOutputStream objectStream = eventContext.getHeaderObjectOutStream();
        
        objectStream.writeInt(((ESTopic)destination_).getTopicId());
        if(null != replyTo_)
            objectStream.writeInt(((ESTopic)replyTo_).getTopicId());
        else
            objectStream.writeInt(-1);

        UtilityFunctions.writeString(objectStream, correlationId_);
        objectStream.writeBoolean(redelivered_);
        UtilityFunctions.writeString(objectStream, messageId_);
        objectStream.writeInt(deliveryMode_);
        objectStream.writeLong(expiration_);
        objectStream.writeLong(timestamp_);
        objectStream.writeInt(priority_);
        UtilityFunctions.writeString(objectStream, type_);
        
        // Properties use normal object serialization; an empty map is written as null.
        if (null != properties_ && properties_.isEmpty())
        {
            // A null map also reaches the else branch and writes null, so the reader sees null for
            // both an empty map and a missing one.
            objectStream.writeObject(null);
        }
        else
        {           
            objectStream.writeObject(properties_);
        }
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
    	// A fresh scratch buffer is supplied for string decoding.
    	readExternal(in, new StringBuilder());
    }   
    
    public void readExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException
    {
    }

    public void readExternal(IESEventReadExternalContext eventContext, final int bodySize) throws IOException, ClassNotFoundException
    {
        // At this level only the header is read; bodySize is passed on for the copy buffer.
        readHeaderExternal(eventContext, bodySize);
    } 
    
    // Provide a convenience method for getting the implementation id for this class.
	// This implementation delegates to the EventService getObjectImplId method.
	public int getImplId()
	{
		// Delegates to EventService.getObjectImplId.
		return EventService.getObjectImplId(this);
	}
	
	protected void readHeaderExternal(
	        final IESEventReadExternalContext eventContext, 
	        final int bodySize) throws IOException, ClassNotFoundException
	{
        // The buffered stream may be null, in which case no copy buffer is started.
        final CopyBufferedInputStream in = eventContext.getBufferInStream();
        final ObjectInput headerIn = eventContext.getObjectIn(); 
        final StringBuilder sb = eventContext.getReusableBuffer();
        
        if (null != in)
        {
        	// Start copying buffered data from the input stream into a body-sized buffer.
            in.startCopy(new byte[bodySize]);
        }        
        
        // Topic ids are resolved through the context; the destination has no -1 sentinel, unlike
        // the reply-to.
        destination_ = eventContext.getTopicForTopicId(headerIn.readInt());
        final int replyToTopicId = headerIn.readInt();
        replyTo_ = (-1 != replyToTopicId) ? eventContext.getTopicForTopicId(replyToTopicId) : null;
        // The context's StringBuilder is reused as scratch space for each string read.
        correlationId_ = UtilityFunctions.readString(headerIn, sb);
        redelivered_ = headerIn.readBoolean();
        messageId_ = UtilityFunctions.readString(headerIn, sb);
        deliveryMode_ = headerIn.readInt();
        expiration_ = headerIn.readLong();
        timestamp_ = headerIn.readLong();
        priority_ = headerIn.readInt();
        type_ = UtilityFunctions.readString(headerIn, sb);
        // This is null when the writer had an empty or missing map; the property accessors treat
        // null as having no properties.
        properties_ = (HashMap<String, Object>)headerIn.readObject();
        
        // A received message is read-only: property and body setters throw
        // MessageNotWriteableException until clearProperties or clearBody is called.
        arePropertiesReadable_ = true;
        arePropertiesWriteable_ = false;
        isBodyReadable_ = true;
        isBodyWriteable_ = false;        
	}
	
	/**
     * @return Map that contains the message's property values.
     */
    protected Map<String, Object> getPropertiesMap()
    {
    	// Double-checked locking: the unsynchronised check skips the lock once the map exists, and
    	// the second check inside the lock stops two threads from each creating a map. The HashMap
    	// itself is not synchronised.
    	if (null == properties_)
    	{
	    	synchronized(this)
	    	{    		
		    	if (null == properties_)
		    	{
		    		properties_ = createPropertiesContainer();
		    	}
	    	}
    	}
    	
    	return properties_;
    }

    /**
     * @return Map for holding message property values.
     */
    protected HashMap<String, Object>  createPropertiesContainer()
    {
        // Subclasses can override this to supply another HashMap type; both the constructor and
        // getPropertiesMap use it.
        return new HashMap<String, Object>();
    }

    /**
     * Checks if message properties are readable.
     * @throws MessageNotReadableException
     */
    protected void checkPropertiesReadPermission() throws MessageNotReadableException
    {
        if (!arePropertiesReadable_)
        {
            throw new MessageNotReadableException(getClass().getName() + " properties are not readable");
        }
    }

    /**
     * Checks if message properties are writeable.
     * @throws MessageNotWriteableException
     */
    protected void checkPropertiesWritePermission() throws MessageNotWriteableException
    {
        if (!arePropertiesWriteable_)
        {
            throw new MessageNotWriteableException(getClass().getName() + " properties are not writable");
        }
    }

    /**
     * Checks if message body is readable.
     * @throws MessageNotReadableException
     */
    protected void checkBodyReadPermission() throws MessageNotReadableException
    {
        if (!isBodyReadable_)
        {
            throw new MessageNotReadableException(getClass().getName() + " body is not readable");
        }
    }

    /**
     * Checks if message body is writeable.
     * @throws MessageNotWriteableException
     */
    protected void checkBodyWritePermission() throws MessageNotWriteableException
    {
        if (!isBodyWriteable_)
        {
            throw new MessageNotWriteableException(getClass().getName() + " body is not writable");
        }
    }
    
    private void readObject(ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Java serialization hooks route into the externalizable methods, with a fresh scratch
        // buffer for reads.
        readExternal(in, new StringBuilder());
    } 
    
    private void writeObject(ObjectOutputStream out) throws java.io.IOException
    {
        writeExternal(out);
    }
    
    /**
     * Writes size as an int through ByteUtils and returns it. With a null stream nothing is
     * written and 0 is returned; for example, a size of 120 with a null stream returns 0.
     */
    protected static final int writeDataSize(OutputStream out, int size) throws IOException
    {
        if (null != out)
        {
            ByteUtils.putInt(out, size);
        }
        else
        {
            size = 0;
        }
        
        return size;
    }
    
    public static final int readDataSize(InputStream in) throws IOException
    {
        // A null stream reads as size 0, which mirrors writeDataSize.
        return (null != in ? ByteUtils.getInt(in) : 0);
    }
    
    /**
     * Returns the shared static array itself, not a copy.
     */
    public static final byte[] getObjectStreamHeader()
    {
        return objectStreamHeader;
    }

    
    public static final byte[] getObjectStreamReset()
    {
        return objectStreamReset;
    }

    public String getClassName()
    {
        return getClass().getName();
    }

    /**
     * Consumes exactly skipBytes bytes or throws EOFException; values of zero or less do nothing
     * and log nothing.
     */
    protected static final void skipData(InputStream in, long skipBytes) throws IOException
    {
        if (0 < skipBytes)
        {
        	GlobalSystem.getLogFacility().warning().write("Attempting to skip " + skipBytes + " bytes of garbage");
        	
            while (0 < skipBytes)
            {      
        	    // For example, with 10 bytes to skip, skip returning 4 leaves 6. If skip then
        	    // returns 0 and a single read gets a byte, 5 are left.
        	    long justDid = in.skip(skipBytes);
                // skip may move by nothing; a byte read then moves on, or shows the end of the stream
                if (0 >= justDid)
                {
                    if (0 > in.read())
                    {
                        throw new EOFException();
                    }
                    justDid = 1;
                }
                GlobalSystem.getLogFacility().warning().write("Skipped " + justDid + " bytes");
                skipBytes -= justDid;
            }
        }
    }

    /**
     * Default for the base class; subclasses can override this and canBeRepublished.
     */
    public boolean isSerializingOnCallerThread()
    {
        // Return true by default 
        return true;
    }
    
    /**
     * @return True if republishing of this message is supported.
     */
    public boolean canBeRepublished()
    {
        return false;
    }
    
    public final SerializedData getSerializedHeader()
    {
        return serializedEventHeader_;
    }

    /**
     * Always stores and returns a new, non-null object, which replaces any earlier cached header.
     */
    public final SerializedData setSerializedHeader(byte[] data, int dataLen)
    {
        serializedEventHeader_ = new SerializedData(dataLen, data);
        return serializedEventHeader_;
    }

    /**
     * An immutable pair of a length and a byte array. The array is stored as given, not copied,
     * and may be longer than length_.
     */
    public static final class SerializedData
    {
        public final int length_;
        public final byte[] data_;
        public SerializedData(int dataLen, byte[] data)
        {
            length_ = dataLen;
            // The data is kept only when the length is positive; for example, (0, bytes) stores
            // null.
            data_ = (0 < dataLen ? data : null);
        }        
    }
}
