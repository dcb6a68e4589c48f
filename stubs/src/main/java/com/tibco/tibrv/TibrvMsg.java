// Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvMsg): a message of named fields sent on a subject.
package com.tibco.tibrv;

import java.util.LinkedHashMap;
import java.util.Map;

public class TibrvMsg
{
	public static final short STRING = 8;

	private final Map<String, Object> fields_ = new LinkedHashMap<String, Object>();
	private String sendSubject_;

	public TibrvMsg()
	{
	}

	TibrvMsg(TibrvMsg copyFrom)
	{
		fields_.putAll(copyFrom.fields_);
		sendSubject_ = copyFrom.sendSubject_;
	}

	public void setSendSubject(String subject) throws TibrvException
	{
		if (null == subject || 0 == subject.length())
			throw new TibrvException("Invalid subject: " + subject);
		sendSubject_ = subject;
	}

	public String getSendSubject()
	{
		return sendSubject_;
	}

	public void add(String fieldName, Object value, short type) throws TibrvException
	{
		if (null == fieldName)
			throw new TibrvException("Field name is null");
		// Only STRING is checked; values given with other types are stored as they are, whereas
		// Rendezvous converts them to the given type.
		if (STRING == type && null != value && !(value instanceof String))
			throw new TibrvException("Field " + fieldName + " is not a string");
		fields_.put(fieldName, value);
	}

	public Object get(String fieldName) throws TibrvException
	{
		return fields_.get(fieldName);
	}

	public String toString()
	{
		return "{" + sendSubject_ + " " + fields_ + "}";
	}
}
