/*
 * Flush event that an element forwards after clearing its state. Beyond the base data, it carries
 * only whether clients should drop data from every source rather than from this one.
 */
package com.zalrizo.report;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Notifies that client's state must be cleared and previously fired events for this source must be removed from the client.
 */
public final class RPTFlushEvent extends RPTEvent
{
	static final long serialVersionUID = 807657525618403498L;
	
	private boolean clearDataFromAllSources;

	public RPTFlushEvent()
	{
	}
	
	/**
	 * Leaves clearDataFromAllSources false.
	 */
	public RPTFlushEvent(Object source)
	{
		super(source, false);
	}

	public RPTFlushEvent(Object source, boolean clearDataFromAllSources)
	{
		super(source, false);
		this.clearDataFromAllSources = clearDataFromAllSources;
	}
	
	public boolean clearDataFromAllSources()
	{
		return clearDataFromAllSources;
	}

	public String toString(int mode)
	{
	    return UtilityFunctions.getObjectClassName(this) + "[source=" + source + ", clearDataFromAllSources = " + clearDataFromAllSources + "]";
	}

	public void readExternal(ObjectInput input, StringBuilder tempBuilder) throws IOException, ClassNotFoundException
	{
		super.readExternal(input, tempBuilder);
		this.clearDataFromAllSources=input.readBoolean();
	}

	/**
	 * The flag follows the base fields, and readExternal must read it back in the same position.
	 */
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeBoolean(this.clearDataFromAllSources);
	}
}
