/*
 * Announces over JMS that the ELT system is ready. initialize registers two topic name builders,
 * and getELTSystemIsReadyDestinationName builds the SystemIsReady name from one of them and caches
 * it. initializePublisher opens one shared session and publisher on that topic, and
 * announceELTSystemIsReady publishes a fresh event through them. The calls must come in that
 * order, since the name lookup needs the registered builder and the announcement uses the session
 * and publisher kept in static fields.
 */
package com.zalrizo.eltrader.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.jms.JMSDestinationNameBuilder;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.exception.JMSUnsupportedProviderException;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class ELTJMSUtil {

	static private String systemIsReadyDestinationName;
	static private TopicPublisher publisher;
	static private TopicSession session;

	static public final void initialize() throws JMSUnsupportedProviderException {
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder("ComponentIsReady", new DefaultTopicBuilder("ComponentIsReady"));
		JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder("SystemIsReady", new DefaultTopicBuilder("SystemIsReady"));
	}

	static public final String getELTSystemIsReadyDestinationName() throws JMSException {
		// The name is built once under the class lock; later calls return the cached string.
		if (systemIsReadyDestinationName == null) {
			synchronized (ELTJMSUtil.class) {
				if (systemIsReadyDestinationName == null) {
					// "ELTSystem" is the extra part, so DefaultTopicBuilder hands the base builder
					// the system context, "SystemIsReady" and "ELTSystem".
					systemIsReadyDestinationName = JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder("SystemIsReady").buildDestinationName(new Object[] {
						"ELTSystem"
					});
				}
			}
		}
		return systemIsReadyDestinationName;
	}

	static public final synchronized void initializePublisher() throws JMSException {
		// Only the first call creates anything; later calls keep the existing session and
		// publisher.
		if (publisher == null) {
			// Non-transacted session that lets the provider acknowledge lazily, so duplicate
			// deliveries are tolerated.
			session = ELTSystem.getTopicConnection().createTopicSession(false, Session.DUPS_OK_ACKNOWLEDGE);
			if (session instanceof ESSession) {
				((ESSession)session).initialize("ELTJMSUtil session");
			}
			Topic topic = session.createTopic(getELTSystemIsReadyDestinationName());
			publisher = session.createPublisher(topic);
		}
	}

	static public final void announceELTSystemIsReady() throws JMSException {
		ELTSystemIsReadyEvent event = new ELTSystemIsReadyEvent();
		// Publishes the event object itself on an ESConnection; otherwise wraps it in an
		// ObjectMessage created from the shared session.
		if (ELTSystem.getTopicConnection() instanceof ESConnection) {
			publisher.publish(event);
		} else {
			publisher.publish(session.createObjectMessage(event));
		}
	}

	
	static public class ELTSystemIsReadyEvent extends ESEventBase {
		
		@Override
		public String toString() {
			return "ELTSystem is ready";
		}
		
	}

	/**
	 * Puts the system context and a fixed topic name in front of the caller's parts before the
	 * base builder joins them; parts ["X"] become [context, topicName, "X"], and null or empty
	 * parts become just [context, topicName].
	 */
	private static class DefaultTopicBuilder extends JMSDestinationNameBuilder {
		private String topicName;
		public DefaultTopicBuilder(String topicName) throws JMSUnsupportedProviderException {
			super(ELTSystem.getTopicDestinationNameFactory());
			this.topicName = topicName;
		}
		public String buildDestinationName(Object[] parts) {
			Object[] all;
			if (null != parts && 0 < parts.length) {
				all = new Object[parts.length + 2];
				all[0] = ELTSystem.getSystemContext().toString();
				all[1] = topicName;
				System.arraycopy(parts, 0, all, 2, parts.length);
			} else {
				all = new Object[2];
				all[0] = ELTSystem.getSystemContext().toString();
				all[1] = topicName;
			}
			return super.buildDestinationName(all);
		}
	}
}
