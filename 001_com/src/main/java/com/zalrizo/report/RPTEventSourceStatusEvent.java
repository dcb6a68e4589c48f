/*
 * System event telling a listener it was attached to or detached from a source;
 * RPTEventFilterElement uses it to learn its source. The listener and the query are transient and
 * not written, so only the action is externalized, and a deserialized copy has both set to null.
 */
package com.zalrizo.report;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTEventSourceStatusEvent extends RPTEvent
{
	static final long serialVersionUID = -6272440129335752869L;
	
	/**
	 * Action codes 0 and 1; the constructor with a query records an addition and the two-argument
	 * constructor records a removal.
	 */
	public static final int ACTION_LISTENER_ADDED = 0;
	public static final int ACTION_LISTENER_REMOVED = 1;
	
	private transient IRPTEventListener eventListener; 
	private transient IRPTStateQuery query;
	private int action;

	public RPTEventSourceStatusEvent()
	{
		systemEvent_ = true;
	}
	
	public RPTEventSourceStatusEvent(Object source, IRPTEventListener eventListener, IRPTStateQuery query)
	{
		this(source, eventListener, query, ACTION_LISTENER_ADDED);
	}
	
	public RPTEventSourceStatusEvent(Object source, IRPTEventListener eventListener)
	{
		this(source, eventListener, null, ACTION_LISTENER_REMOVED);
	}
	
	public RPTEventSourceStatusEvent(Object source, IRPTEventListener eventListener, IRPTStateQuery query, int action)
	{
		super(source, false);
		systemEvent_ = true;
		
		this.eventListener = eventListener;
		this.query = query;
		this.action = action;
	}
	
	public IRPTEventListener getEventListener()
	{
		return this.eventListener;
	}

	public IRPTStateQuery getQuery() {
		return query;
	}

	public int getAction()
	{
		return this.action;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		// The int action is stored as a short, which holds both codes.
		out.writeShort(this.action);
	}

	public void readExternal(ObjectInput in, StringBuilder tempBuilder) throws IOException, ClassNotFoundException
	{
		super.readExternal(in, tempBuilder);
		this.action = in.readShort();
	}

	/**
	 * mode is not used; a listener appears as its class name, '@' and its identity hash, or as
	 * null.
	 */
	public String toString(int mode)
	{
	    StringBuilder builder=new StringBuilder();
	    builder.append(UtilityFunctions.getObjectClassName(this));
	    builder.append("[source=");
	    builder.append(source);
	    builder.append("; action=");
	    builder.append(action);
	    builder.append("; listener=");
	    if(eventListener==null)
	    {
	        builder.append("null");
	    }
	    else
	    {
	        builder.append(UtilityFunctions.getObjectClassName(eventListener));
		    builder.append("@");
		    builder.append(System.identityHashCode(eventListener));
	    }
	    builder.append(" ]");
	    return builder.toString();
	}
	
	public String toString()
	{
		return toString(2);
	}
}
