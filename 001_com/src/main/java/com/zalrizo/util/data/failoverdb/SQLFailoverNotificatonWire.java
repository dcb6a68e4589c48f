/*
 * Carries failover events between processes over a JMS topic using Java serialization. The
 * constructor subscribes to the topic and creates a publisher on the same session, so a process
 * can also receive the events it publishes, and telling them apart is left to the listener set
 * later through setListener. Messages that arrive while no listener is set are logged and dropped.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class SQLFailoverNotificatonWire implements ISQLFailoverNotificatonWire
{
	private static final String EVENT_TOPIC_NAME = "SQLFailoverDbNotificatonEvents";
	/**
	 * Name prefix of classes nested in SQLFailoverDbSystem; deserialize resolves only classes
	 * whose names start with it.
	 */
	private static final String EVENT_CLASS_PREFIX = SQLFailoverDbSystem.class.getName() + "$";
	private final TopicSession topicSession;
	private final TopicPublisher topicPublisher;
	private IEventListener listener;

	public SQLFailoverNotificatonWire(TopicSession topicSession)
			throws JMSException
	{
		this.topicSession = topicSession;
		Topic eventTopic = this.topicSession.createTopic("SQLFailoverDbNotificatonEvents");
		TopicSubscriber eventSubscriber = this.topicSession.createSubscriber(eventTopic);
		eventSubscriber.setMessageListener(new NotificationMessageListener());
		this.topicPublisher = this.topicSession.createPublisher(eventTopic);
	}

	public synchronized void setListener(IEventListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Writes the serialized message as a BytesMessage body; JMS or serialization failures are
	 * logged as warnings and not thrown.
	 */
	public void publish(Serializable message)
	{
		try
		{
			BytesMessage bytesMessage = this.topicSession.createBytesMessage();
			bytesMessage.writeBytes(serialize(message));
			this.topicPublisher.publish(bytesMessage);
		}
		catch (JMSException | IOException e)
		{
			GlobalSystem.getLogFacility().warning().write(e);
		}
	}

	/**
	 * Try-with-resources closes the object stream before the bytes are taken, so buffered data
	 * reaches the array.
	 */
	private static byte[] serialize(Serializable message) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(message);
		}
		return bytes.toByteArray();
	}

	/**
	 * Each class in the stream must be nested in SQLFailoverDbSystem, otherwise
	 * InvalidClassException stops reading; dynamic proxy classes are always rejected.
	 */
	private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				if (!desc.getName().startsWith(EVENT_CLASS_PREFIX))
				{
					throw new InvalidClassException(desc.getName(), "Unexpected class in SQL failover notification");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Unexpected proxy class in SQL failover notification");
			}
		})
		{
			return in.readObject();
		}
	}

	/**
	 * Synchronized like setListener, so the JMS delivery thread sees a listener set from another
	 * thread.
	 */
	private synchronized IEventListener getListener()
	{
		return this.listener;
	}

	private class NotificationMessageListener
			implements MessageListener
	{
		private NotificationMessageListener() {}

		public void onMessage(Message message)
		{
			if ((message instanceof BytesMessage))
			{
				IEventListener listener = SQLFailoverNotificatonWire.this.getListener();
				if (listener != null) {
					try
					{
						BytesMessage bytesMessage = (BytesMessage)message;
						// The array is sized from the body length cast to int, so a single
						// readBytes call reads the whole body.
						byte[] data = new byte[(int)bytesMessage.getBodyLength()];
						bytesMessage.readBytes(data);
						listener.onEvent(deserialize(data));
					}
					catch (JMSException | IOException | ClassNotFoundException e)
					{
						GlobalSystem.getLogFacility().warning().write(e);
					}
				} else {
					GlobalSystem.getLogFacility().warning().write("SQL failover listener is empty. Received message skipped.");
				}
			}
		}
	}
}
