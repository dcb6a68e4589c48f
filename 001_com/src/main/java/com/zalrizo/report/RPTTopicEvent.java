package com.zalrizo.report;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Topic-related event.
 */
public class RPTTopicEvent extends RPTEvent
{
	//----------------------------------------------------- Static private terms
	static final long serialVersionUID = -8252348724218457864L;

	//---------------------------------------------------------- Private terms

	/**
	 * The topic.
	 */
	private Object topic;

	/**
	 * The topic data.
	 */
	private Object data;

	//---------------------------------------------------------- Public methods

	/**
	 * Constructs empty event for external initialization.
	 */
	public RPTTopicEvent()
	{
		// no-op
	}

	/**
	 * Constructs an event for sending topic info to subscribers
	 * @param source the object that building this event.
	 * @param topic the topic
	 * @param data the data about topic
	 */
	public RPTTopicEvent(Object source, Object topic, Object data, boolean volatileEventData)
	{
		super(source, volatileEventData);
		this.topic = topic;
		this.data = data;
	}

	public Object getTopic()
	{
		return topic;
	}

	public Object getData()
	{
		return data;
	}

	/**
	 * Specific data writer for this event.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// topic and data must be written in the same order that readExternal reads them.
		super.writeExternal(out);
		out.writeObject(topic);
		out.writeObject(data);
	}

	/**
	 * Specific data reader for this event.
	 */
	public void readExternal(ObjectInput in, StringBuilder context) throws IOException, ClassNotFoundException
	{
		super.readExternal(in, context);
		topic = in.readObject();
		data = in.readObject();
	}
}
