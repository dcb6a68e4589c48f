// Stand-in for SmartSockets (com.smartsockets.TutOption): a named option of the SmartSockets library.
package com.smartsockets;

public class TutOption
{
	private final String name_;
	private volatile String value_;

	TutOption(String name, String value)
	{
		name_ = name;
		value_ = value;
	}

	public String getName()
	{
		return name_;
	}

	public String getValueStr() throws TipcException
	{
		return value_;
	}

	void setValue(String value)
	{
		value_ = value;
	}
}
