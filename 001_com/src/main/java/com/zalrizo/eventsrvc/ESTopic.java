package com.zalrizo.eventsrvc;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * This class represents a named topic identified by an integer ID. It serves
 * both as a JMS topic and as a JMS queue.
 */
public class ESTopic
	implements Serializable, Cloneable, Comparable, Queue, Topic
{
	// Serial version to allow serialization
	private static final long serialVersionUID = 1L;
	
	/**
	 * The default topic ID when the topic ID is not yet set.
	 */
	private static final int NO_ID = -1;

	/**
	 * A thread local builder reused by toString and readExternal.
	 */
	private static final ThreadLocal<StringBuilder> builderCache = 
		new ThreadLocal<StringBuilder>()
		{
			protected StringBuilder initialValue()
			{ return new StringBuilder(); }
		};
	

	private String name;
	/**
	 * Transient, so a deserialized topic gets the default value 0 rather than the creation time.
	 */
	private final transient long timestamp;
	
	/**
	 * Constructor by default
	 * @param topicId
	 * @param name
	 * @param timestamp
	 */
	protected ESTopic(int topicId, String name, long timestamp)
	{
		this.topicId = topicId;
		this.name = name;
		this.timestamp = timestamp;
	}


	/**
	 * The topic ID
	 */
	private int topicId = NO_ID;
	
	
	/**
	 * @return the ID
	 */
	public final int getTopicId()
	{ return topicId; }
	
	/* (non-Javadoc)
	 * @see javax.jms.Topic#getTopicName()
	 */
	public final String  getTopicName() 
		throws JMSException
	{ return getName(); }
	
	/* (non-Javadoc)
	 * @see javax.jms.Queue#getQueueName()
	 */
	public final String getQueueName() throws JMSException
	{ return getName(); }
	
	/**
	 * @return the name
	 */
	public final String getName()
	{ return name; }

	/**
	 * This method returns a string compound representation of this instance
	 */
	public final String toString()
	{
		StringBuilder buffer = builderCache.get();
		try
		{
			buffer.append("{id=").append(topicId);
			buffer.append(", name=").append(name);
			buffer.append("}");

			return buffer.toString();
		} 
		finally
		{ buffer.setLength(0); }
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public final int compareTo(Object o)
	{ return getTopicId() - ((ESTopic)o).getTopicId(); }

	/**
	 * This method computes the hash code of this object based on its ID.
	 */
	public final  int hashCode()
	{ return topicId; }

	/**
	 * This method returns true only if the compared elements share the same ID.
	 */
	public final boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		return (o instanceof ESTopic)
			 ? getTopicId() == ((ESTopic)o).getTopicId()
			 : false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public final Object clone()
	{
		try
		{ return super.clone(); }
		catch (CloneNotSupportedException ex)
		{
			GlobalSystem.getLogFacility().error().write(ex);
			return null;
		}
	}

	private final void writeObject(ObjectOutputStream out)
		throws IOException
	{
		writeExternal(out);
	}
	
	public final void writeExternal(ObjectOutput out)
		throws IOException
	{
		// Only the id and name are written; the timestamp is not serialized.
		out.writeInt(getTopicId());
		UtilityFunctions.writeString(out, name);
	}

	private final void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		readExternal(in);
	}
	
	public final void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		topicId = in.readInt();
		name = UtilityFunctions.readString(in, builderCache.get());
		
		// Every deserialized topic registers itself with the event service as a side effect of
		// reading.
		EventService.registerTopic(this);
	}
	

	/**
	 * @return the timestamp upon which this topic was created
	 */
	public final long getTimestamp()
	{ return timestamp; }
}
