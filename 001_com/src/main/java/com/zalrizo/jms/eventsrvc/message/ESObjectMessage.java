/*
 * A JMS object message whose body is one Serializable value, built on ESEventBase. Setting or
 * clearing the body drops any cached serialized body through ESEventUtilities, and getObject
 * deserializes the body on its first read, wrapping failures in JMSException. On the wire the base
 * fields come first, then an int implementation id, then the body. readExternal mirrors
 * writeExternal by asking ESProvider to instantiate that id. The streams used to turn the message
 * into bytes are cached on the instance and reset between uses.
 */
package com.zalrizo.jms.eventsrvc.message;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.jms.eventsrvc.ESProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.WeightedEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

public class ESObjectMessage extends ESEventBase implements ObjectMessage
{
    protected static final long serialVersionUID=1L;
    /**
     * Transient, so never part of Java serialization; kept only to reuse buffers across
     * convertObjectToBytes calls.
     */
    protected transient ByteArrayOutputStream byteOutStream_;
    protected transient ObjectOutputStream objectOutStream_;    
    protected Serializable object_;
    
    public ESObjectMessage()
    {
    	super();
    }
    
    public ESObjectMessage(Serializable object)
    {
        super();
        try
        {
            setObject(object);
        }
        catch (JMSException e)
        {
            // Permission or type failures from setObject surface as an unchecked exception, since
            // constructors here declare no JMSException.
            throw new IllegalArgumentException(e);
        }
    }

    public Serializable getObject() throws JMSException 
    {
        checkBodyReadPermission();
        
        // The body is deserialized at most once; later calls return object_ directly.
        if (!ESEventUtilities.wasMessageBodyDeserialized(this))
        {
        	try
    		{
        		deserializeBody(new StringBuilder());
    		}
        	catch (ClassNotFoundException e)
    		{
        		GlobalSystem.getLogFacility().error().write(e);
        		JMSException jmsE = new JMSException(e.getMessage());
        		jmsE.initCause(e);
        		throw jmsE;
    		}
        	catch (IOException e)
    		{
        		GlobalSystem.getLogFacility().error().write(e);
        		JMSException jmsE = new JMSException(e.getMessage());
        		jmsE.initCause(e);
        		throw jmsE;
    		}
        }
        
        return object_;
    }

    public void setObject(Serializable object) throws JMSException 
    {
        checkBodyWritePermission();
        // The check runs before assignment, so a rejected object leaves the previous body in
        // place.
        ESDataTypeConverter.checkObjectType(object);
        object_ = object;
        // Any cached serialized body would now be stale, so it is discarded.
        ESEventUtilities.clearBodySerializedData(this);
    }
    
    public void clearBody() throws JMSException 
    {
        super.clearBody();
        object_ = null;        
        ESEventUtilities.clearBodySerializedData(this);
    }

    
    public Object clone()
    {
        ESObjectMessage copy = (ESObjectMessage)super.clone();
        if (null != object_)
        {
            // The copy shares the same body instance rather than a copy of it.
            copy.object_ = object_; 
        }
        return copy;
    }  
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        
        // Externalizable bodies are written with their implementation id.
        if (object_ instanceof IESExternalizable)
        {
            IESExternalizable externalizable = (IESExternalizable)object_;        
            out.writeInt(externalizable.getImplId());
            
            // A negative id makes the body go through standard writeObject even though it is
            // IESExternalizable.
            if (0 > externalizable.getImplId())
            {
                out.writeObject(object_);
            }
            else
            {
                externalizable.writeExternal(out);            
            }
        }
        else
        {
            // -1 marks a plain Serializable body written with writeObject.
            out.writeInt(-1);           
            out.writeObject(object_);
        }
    }
    
    @Override
    public void readExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, sb);
        try
        {
            // The int must be read immediately after the base fields to stay aligned with
            // writeExternal; when ESProvider returns no instance, the body is read with
            // readObject.
            Object externalizable = ESProvider.instantiateObject(in.readInt());                
            if (null != externalizable)
            {
                IESExternalizable externalizableObj = ((IESExternalizable)externalizable);
                externalizableObj.readExternal(in, sb);
                
                object_ = externalizableObj;
            }
            else
            {            
                object_ = (Serializable)in.readObject();
            }
        }
        catch (InvocationTargetException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new IOException(e);
        }
        catch (IllegalAccessException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new IOException(e);
        }
        catch (InstantiationException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new IOException(e);
        } 
    } 
    
    public boolean areOutputStreamsSet()
    {
        return null != objectOutStream_ && null != byteOutStream_;
    }
    
    public void setOutputStreamsSet(ByteArrayOutputStream byteOutStream, ObjectOutputStream objectOutStream)
    {
        // A null argument leaves the existing stream untouched, so each stream can be set on its
        // own.
        if (null != byteOutStream)
        {
            byteOutStream_ = byteOutStream;
        }
        if (null != objectOutStream)
        {
            objectOutStream_ = objectOutStream;
        }
    }
    
    protected byte[] convertObjectToBytes() throws IOException
    {           
        // Reuse needs both streams; if either is missing, a fresh pair replaces them. reset clears
        // the object stream's back-reference table so earlier objects are written in full, and
        // empties the byte buffer.
        if (!areOutputStreamsSet() )
        {
            byteOutStream_ = new ByteArrayOutputStream();
            objectOutStream_ = new ObjectOutputStream(byteOutStream_);
        }
        else 
        {
            objectOutStream_.reset();
            byteOutStream_.reset();
        }
        return convertObjectToBytes(byteOutStream_, objectOutStream_);                      
    }
    
    protected byte[] convertObjectToBytes(ByteArrayOutputStream byteOutStream, ObjectOutputStream objectOutStream)
            throws IOException
    {
        writeExternal(objectOutStream);
        // Flushing moves buffered block data into the byte stream before its bytes are taken.
        objectOutStream.flush();

        return (null != byteOutStream ? byteOutStream.toByteArray() : null);
    }

    
    protected int calculateWeight()
    {
        int weight = 0;
        
        // A WeightedEvent body supplies its own weight; any other body uses the base calculation.
        if (object_ instanceof WeightedEvent)
        {
            weight = ((WeightedEvent)object_).getWeight();
        }
        else
        {
            weight = super.calculateWeight();
        }
        
        return weight;
    }
}
