// Stand-in for SmartSockets (com.smartsockets.Tut): the options of the SmartSockets library.
package com.smartsockets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Tut
{
	private static final Map<String, TutOption> Options_ = new ConcurrentHashMap<String, TutOption>();

	static
	{
		Options_.put("ss.project", new TutOption("ss.project", "smartsockets"));
	}

	private Tut()
	{
	}

	public static TutOption getOption(String name) throws TipcException
	{
		final TutOption option = Options_.get(name);
		if (null == option)
			throw new TipcException("Unknown option " + name);
		return option;
	}

	public static void setOption(String name, String value) throws TipcException
	{
		Options_.computeIfAbsent(name, n -> new TutOption(n, null)).setValue(value);
	}
}
