// Stand-in for SmartSockets (com.smartsockets.TipcMsg): a message of named fields sent to a subject.
package com.smartsockets;

import java.util.LinkedHashMap;
import java.util.Map;

public class TipcMsg
{
	private final int type_;
	private final Map<String, String> fields_ = new LinkedHashMap<String, String>();
	private String dest_;

	TipcMsg(int type)
	{
		type_ = type;
	}

	TipcMsg(TipcMsg copyFrom)
	{
		type_ = copyFrom.type_;
		dest_ = copyFrom.dest_;
		fields_.putAll(copyFrom.fields_);
	}

	public int getType()
	{
		return type_;
	}

	public void setDest(String dest) throws TipcException
	{
		if (null == dest || 0 == dest.length())
			throw new TipcException("Invalid destination: " + dest);
		dest_ = dest;
	}

	public String getDest() throws TipcException
	{
		return dest_;
	}

	public void addNamedStr(String name, String value) throws TipcException
	{
		if (null == name)
			throw new TipcException("Field name is null");
		fields_.put(name, value);
	}

	public String getNamedStr(String name) throws TipcException
	{
		return fields_.get(name);
	}

	public void destroy()
	{
		fields_.clear();
	}

	public String toString()
	{
		return "{" + dest_ + " " + fields_ + "}";
	}
}
