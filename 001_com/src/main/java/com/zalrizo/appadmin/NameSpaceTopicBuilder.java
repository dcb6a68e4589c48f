/*
 * Destination-name builder that puts its topic and namespace in front of each set of name parts
 * before the ChainTopicBuilder base builds the name. The topic is null when the shorter
 * constructors are used.
 */
package com.zalrizo.appadmin;

import com.zalrizo.jms.JMSDestinationNameBuilder;
import com.zalrizo.jms.JMSDestinationNameFactory;

public class NameSpaceTopicBuilder extends ChainTopicBuilder
{
	private String topic;
	private String nameSpace;

	public NameSpaceTopicBuilder(String nameSpace, JMSDestinationNameFactory factory)
	{
		this(nameSpace, factory, null);
	}

	public NameSpaceTopicBuilder(String nameSpace, JMSDestinationNameFactory factory, String topic)
	{
		super(factory);
		this.nameSpace = nameSpace;
		this.topic = topic;
	}

	public NameSpaceTopicBuilder(String nameSpace, JMSDestinationNameBuilder builder)
	{
		this(nameSpace, (JMSDestinationNameFactory)null);
	}
	public NameSpaceTopicBuilder(String nameSpace, JMSDestinationNameBuilder builder, String topic)
	{
		this(nameSpace, (JMSDestinationNameFactory)null,topic);
	}

	/**
	 * Prepends the topic and the namespace to the given name parts.
	 */
	public String buildDestinationName(Object[] parts)
	{
		Object[] params;
		// Null or empty parts give only the two prefixes. For example, topic activity, namespace
		// appAdmin and parts [x] pass [activity, appAdmin, x] to the base.
		if(null != parts && 0 < parts.length)
		{
			params = new Object[parts.length + 2];
			params[0] = topic;
			params[1] = nameSpace;
			System.arraycopy(parts, 0, params, 2, parts.length);
		}
		else
		{
			params = new Object[2];
			params[0] = topic;
			params[1] = nameSpace;
		}
		return super.buildDestinationName(params);
	}

}
