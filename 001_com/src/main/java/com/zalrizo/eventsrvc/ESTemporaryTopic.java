package com.zalrizo.eventsrvc;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * This class represents the temporary topic.
 */
public class ESTemporaryTopic
	extends ESTopic
	implements TemporaryTopic
{
	// Serial version to allow serialization
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param topicId
	 * @param name
	 * @param timestamp
	 */
	ESTemporaryTopic(int topicId, String name, long timestamp)
	{
		// The timestamp is transient in ESTopic, so it is not kept after serialization.
		super(topicId, name, timestamp);
	}

	/* (non-Javadoc)
	 * @see javax.jms.TemporaryTopic#delete()
	 */
	public void delete()
		throws JMSException
	{
	}
}
