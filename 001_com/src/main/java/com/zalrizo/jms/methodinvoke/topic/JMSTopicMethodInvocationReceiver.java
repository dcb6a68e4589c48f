package com.zalrizo.jms.methodinvoke.topic;

import com.zalrizo.jms.methodinvoke.JMSMethodInvocationReceiver;
import com.zalrizo.jms.methodinvoke.JMSReturnResultEvent;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A <code>JMSMethodInvocationReceiver</code> using JMS Topics.
 */

public final class JMSTopicMethodInvocationReceiver extends JMSMethodInvocationReceiver {

	/**
	 * Construct a JMSTopicMethodInvocationReceiver for the specified object
	 * and using the specified TopicSession.
	 * This constructor is package scoped to force clients to only
	 * create instances of this class by calling
	 * JMSTopicMethodInvocationRouter.register().
	 */
	protected JMSTopicMethodInvocationReceiver(
		Object                          object,
		TopicSession                    session,
		boolean                         closeSessionOnClose
	) throws JMSException {
		this(object, session, closeSessionOnClose, null);
	}

	/**
	 * Construct a JMSTopicMethodInvocationReceiver for the specified object
	 * and using the specified TopicSession.
	 * This constructor is package scoped to force clients to only
	 * create instances of this class by calling
	 * JMSTopicMethodInvocationRouter.register().
	 * The created receiver will reside on the given topic if provided.
	 */
	protected JMSTopicMethodInvocationReceiver(
		Object                          object,
		TopicSession                    session,
		boolean                         closeSessionOnClose,
		Topic							topic
	) throws JMSException {
		// When no topic is given, a fresh temporary topic from this session becomes the
		// destination, so the receiver can be reached only through its returned reference.
		super(
			object,
			(null == topic) ? session.createTemporaryTopic() : topic,
			closeSessionOnClose
		);

		session_ = session;
		// Read back from the reference rather than the argument so the subscriber listens on
		// whichever topic the superclass recorded, temporary or supplied.
		Topic incomingTopic = (Topic)getReference().getDestination();
		subscriber_ = session_.createSubscriber(incomingTopic);
		subscriber_.setMessageListener(this);
		// Every reply names its own destination in publish(), so the publisher is unidentified
		// (null topic); the ES provider needs a topic, which is a temporary one.
		publisher_ = session_.createPublisher(isJMSProviderES_ ? session_.createTemporaryTopic() : null);
	}

	/**
	 * Close the receiver (i.e. close the publisher and subscriber).
	 * If the "close session with router" flag is asserted,
	 * close the associated TopicSession.
	 */
	protected final void close() throws JMSException {
		// Subscriber closes before publisher, so no further invocations arrive while replies can
		// no longer be sent.
		subscriber_.close();
		publisher_.close();
		// The session is closed only when this receiver owns it; a shared session passed in by the
		// caller stays open.
		if (closeSessionOnClose_)
			session_.close();
	}

	/**
	 * Dispatch the return event using the TopicSession
	 * contained within this TopicReceiver.
	 */
	protected final void dispatchReply(JMSReturnResultEvent event, Destination returnDestination)
		throws JMSException {
		// The return destination must be a Topic; any other Destination type fails this cast with
		// a ClassCastException.
		Topic incomingTopic = (Topic)returnDestination;
		// With the ES provider the event itself is published, since it is passed directly as the
		// message; other providers need it wrapped in an ObjectMessage.
		if (isJMSProviderES_) {
			publisher_.publish(incomingTopic, event);
		} else {
			publisher_.publish(incomingTopic, session_.createObjectMessage(event));
		}
	}

	// subscriber used to receive the incoming event invokation messages
	private TopicSubscriber subscriber_;
	// publisher used to send the return event messages
	private TopicPublisher publisher_;
	private TopicSession session_;

} // end of JMSTopicMethodInvocationReceiver
