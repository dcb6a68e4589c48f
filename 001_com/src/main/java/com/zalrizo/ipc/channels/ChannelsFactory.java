/*
 * Builds channel objects by reflection: each method loads the class named by the "implClass"
 * property and calls its public constructor taking (Properties) or (Properties,
 * IPCChannelListener), then casts the result. A missing constructor, a construction error or a
 * wrong type propagates to the caller as an exception.
 */
package com.zalrizo.ipc.channels;

import com.zalrizo.properties.Properties;

public class ChannelsFactory 
{
	public static IPCChannel createChannel(
	        Properties props,
	        IPCChannelListener channelListener)
	throws Exception	
	{
		return (IPCChannel)props.getClazz("implClass").getConstructor(Properties.class, IPCChannelListener.class).newInstance(props, channelListener);
	}

	public static IPCChannelListener createChannelListener(Properties props) throws Exception
	{
		return (IPCChannelListener)props.getClazz("implClass").getConstructor(Properties.class).newInstance(props);
	}

	public static IChannelServerListener createChannelServerListener(Properties props) throws Exception
	{
		return (IChannelServerListener)props.getClazz("implClass").getConstructor(Properties.class).newInstance(props);
	}
}
