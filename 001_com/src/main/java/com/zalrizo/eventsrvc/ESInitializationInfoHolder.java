package com.zalrizo.eventsrvc;

import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * This class holds initialization information: the object implementation
 * names and the topic names and ids.
 */
public final class ESInitializationInfoHolder
	implements IExternalizable, Cloneable
{
	// Serial version
	static final long serialVersionUID = 1L;

	/**
	 * The names of the object implementations.
	 */
	private String[] objectImpl;

	/**
	 * The topic names.
	 */
	private String[] topicNames;

	/**
	 * The integer topic ids associated with the topic names above.
	 */
	private int[] topicIds;

	/**
	 * Returns the names of the object implementations.
	 * 
	 * @return
	 */
	public String[] getObjectImpl()
	{ return objectImpl; }

	/**
	 * This method sets the array of object implementation names.
	 * @param objectImpl
	 */
	public void setObjectImpl(String[] objectImpl)
	{ this.objectImpl = objectImpl; }
	
	
	/**
	 * This method returns the array containing the topic names.
	 * @return
	 */
	public String[] getTopicNames()
	{ return topicNames; }
	
	/**
	 * This method returns the array containing the topic Ids.
	 * @return
	 */
	public int[] getTopicIds()
	{ return topicIds; }

	/**
	 * This method sets the arrays of topic names and topic ids.
	 * 
	 * @param names
	 * @param topicIds
	 */
	public void setTopicInfo(String[] names, int[] topicIds)
	{
		this.topicNames = names;
		this.topicIds = topicIds;
	}

	/**
	 * This method returns a copy of this instance with its own arrays.
	 */
	public Object clone()
	{
		try
		{
			// super.clone is a shallow copy; the arrays are duplicated below so that changes to
			// the clone do not reach this instance.
			ESInitializationInfoHolder clone = (ESInitializationInfoHolder)super.clone();
			
			// Make sure that the arrays specific to this object are copied
			// too but do not clone the elements
			String[] cloneArr;
			if (null != clone.objectImpl)
			{
				cloneArr = new String[clone.objectImpl.length];
				for (int i = clone.objectImpl.length - 1; 0 <= i; i-- )
				{
					cloneArr[i] = clone.objectImpl[i];
				}
				clone.objectImpl = cloneArr;
			}

			// Clone topic names and IDs
			if (null != clone.topicNames)
			{
				cloneArr = new String[clone.topicNames.length];
				// Assumes topicIds is non-null and at least as long as topicNames whenever
				// topicNames is set.
				int[] cloneIntArr = new int[clone.topicIds.length]; 
				for (int i = clone.topicNames.length - 1; 0 <= i; i-- )
				{
					cloneArr[i] = clone.topicNames[i];
					cloneIntArr[i] = clone.topicIds[i];
				}
				clone.topicNames = cloneArr;
				clone.topicIds = cloneIntArr;
			}
			
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			EventService.getLogFacility().error().write(ex);
			return null;
		}
	}

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// Java serialization goes through the same format as externalization, so both paths stay
		// byte-compatible.
		writeExternal(out);
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		UtilityFunctions.writeStringArray(out, objectImpl);
		UtilityFunctions.writeStringArray(out, topicNames);
		// The write order (implementations, names, ids) must match the read order in readExternal.
		UtilityFunctions.writeIntArray(out, topicIds);
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		readExternal(in, new StringBuilder());
	}

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		readExternal(in, new StringBuilder());
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.IExternalizable#readExternal(java.io.ObjectInput, java.lang.StringBuilder)
	 */
	public void readExternal(ObjectInput in, StringBuilder sb)
		throws IOException, ClassNotFoundException
	{
		// The builder is shared scratch space for decoding strings across the reads below.
		objectImpl = UtilityFunctions.readStringArray(in, sb);
		topicNames = UtilityFunctions.readStringArray(in, sb);
		topicIds = UtilityFunctions.readIntArray(in);
	}
}
