/*
 * Bridges the connection status of named elements from JMS topics to in-process listeners, keeping
 * one notifier per common name in a static registry. getInstance creates a notifier on first use,
 * and JMS must already be initialized by then. The new notifier subscribes to the common name's
 * forward topic and opens a publisher on its request topic. Adding a listener publishes a status
 * request. Each status event received on the forward topic becomes a CommonEntityStatusEvent and
 * goes to every registered listener.
 */
package com.zalrizo.util.statusbar;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

/**
 * Forwards entity connection status events received over JMS to registered listeners, one instance per common name.
 */
public class CommonEntityStatusNotifier implements MessageListener
{
	/**
	 * Suffixes appended to the common name: "gw" gives topics "gw_Forward_Channel" and
	 * "gw_Request_Forward_Channel".
	 */
	public static String CHANNEL_NAME = "_Forward_Channel";
	public static String REQUEST_CHANNEL_NAME = "_Request_Forward_Channel";

	/**
	 * A plain HashMap, read and written only inside the synchronized getInstance.
	 */
	private static Map<String, CommonEntityStatusNotifier> instances = new HashMap<String, CommonEntityStatusNotifier>();

	private TopicSubscriber subscriber;
	private TopicPublisher publisher;

	/**
	 * Listeners are keyed by the caller's object, so registering again with the same key replaces
	 * the earlier listener.
	 */
	private ConcurrentHashMap<Object, IEventListener<CommonEntityStatusEvent>> listeners = new ConcurrentHashMap<Object, IEventListener<CommonEntityStatusEvent>>();

	private CommonEntityStatusNotifier()
	{
	}

	public static synchronized CommonEntityStatusNotifier getInstance(String commonName)
	{
		CommonEntityStatusNotifier result = instances.get(commonName);

		if (result == null)
		{
			result = new CommonEntityStatusNotifier();

			// Channels are set up before the instance is stored, so if JMS is not yet initialized
			// no entry is cached and a later call tries again.
			result.initializeChannels(commonName);

			instances.put(commonName, result);
		}

		return result;
	}

	/**
	 * Only the subscriber is closed here; the publisher and the registry entry are left as they
	 * are.
	 */
	public void uninitialize()
	{
		try
		{
			subscriber.close();
		}
		catch (JMSException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	public void onMessage(Message message)
	{
		try
		{
			Object deserializedObj = null;

			// ObjectMessage payloads are unwrapped, and any other message is tested as it is, so
			// unrelated messages are ignored.
			if (message instanceof ObjectMessage)
				deserializedObj = ((ObjectMessage)message).getObject();
			else
				deserializedObj = message;

			if (deserializedObj instanceof CommonEntityStatusESEvent)
			{
				CommonEntityStatusESEvent event = ((CommonEntityStatusESEvent)deserializedObj);

				// Each listener gets its own event object, with this notifier as the source.
				for (IEventListener<CommonEntityStatusEvent> listener : listeners.values())
					listener.onEvent(new CommonEntityStatusEvent(this, event.getElementName(), event.isConnected()));
			}
		}
		catch (JMSException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	public void addListener(IEventListener<CommonEntityStatusEvent> listener, Object var)
	{
		// ConcurrentHashMap rejects null keys, so a null key is stored as the empty string, and
		// removeListener maps it the same way.
		listeners.put((var == null ? "" : var), listener);

		// Any status events then arriving on the forward topic reach every registered listener,
		// not only the new one.
		publishStatusRequest();
	}

	public void removeListener(Object var)
	{
		listeners.remove(var == null ? "" : var);
	}

	private void publishStatusRequest()
	{
		try
		{
			publisher.publish(GlobalSystem.getDefaultTopicSession().createObjectMessage(new CommonRequestStatusESEvent()));
		}
		catch (JMSException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	private void initializeChannels(String commonName)
	{
		if (!JMSSystem.isInitialized())
			throw new RuntimeException("JMS has not initialized yet");

		// JMS errors are only logged here, and getInstance still stores the instance.
		try
		{
			Topic echo = GlobalSystem.getDefaultTopicSession().createTopic(commonName + CHANNEL_NAME);
			subscriber = GlobalSystem.getDefaultTopicSession().createSubscriber(echo);
			subscriber.setMessageListener(this);

			Topic request = GlobalSystem.getDefaultTopicSession().createTopic(commonName + REQUEST_CHANNEL_NAME);
			publisher = GlobalSystem.getDefaultTopicSession().createPublisher(request);
		}
		catch (JMSException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	/**
	 * In-process form of a status change that is handed to listeners.
	 */
	public static class CommonEntityStatusEvent extends EventObject
	{
		private static final long serialVersionUID = 1L;

		private String elementName;
		private boolean connected;

		public CommonEntityStatusEvent(Object source, String elementName, boolean connected)
		{
			super(source);

			this.elementName = elementName;
			this.connected = connected;
		}

		public String getElementName()
		{
			return elementName;
		}

		public boolean isConnected()
		{
			return connected;
		}
	}

	/**
	 * Request message that carries no fields beyond those of the base event.
	 */
	public static class CommonRequestStatusESEvent extends ESEventBase
	{
		
		@Override
		public void readExternal(ObjectInput in, StringBuilder name) throws IOException, ClassNotFoundException
		{
			super.readExternal(in, name);
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			super.writeExternal(out);
		}
	}

	/**
	 * Wire form of a status change received on the forward topic.
	 */
	public static class CommonEntityStatusESEvent extends ESEventBase
	{
		private String elementName;
		private boolean connected;

		public CommonEntityStatusESEvent()
		{	
		}

		public CommonEntityStatusESEvent(String elementName, boolean connected)
		{
			this.elementName = elementName;
			this.connected = connected;
		}

		public String getElementName()
		{
			return elementName;
		}

		public boolean isConnected()
		{
			return connected;
		}

		@Override
		public void readExternal(ObjectInput in, StringBuilder name) throws IOException, ClassNotFoundException
		{
			// Fields must be read in the order writeExternal writes them: base fields, then the
			// element name, then the connected flag.
			super.readExternal(in, name);
			
			elementName = UtilityFunctions.readString(in, name);
			connected = in.readBoolean();
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException 
		{
			super.writeExternal(out);
			
			UtilityFunctions.writeString(out, elementName);
			out.writeBoolean(connected);
		}
	}
}
