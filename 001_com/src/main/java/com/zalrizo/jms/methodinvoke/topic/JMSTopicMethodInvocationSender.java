package com.zalrizo.jms.methodinvoke.topic;

import com.zalrizo.jms.methodinvoke.JMSMethodInvocationEvent;
import com.zalrizo.jms.methodinvoke.JMSMethodInvocationSender;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A <code>JMSMethodInvocationSender</code> using JMS Topics.
 */
public final class JMSTopicMethodInvocationSender extends JMSMethodInvocationSender {

	/**
	 * Construct a method invocation sender on a temporary Topic
	 * using the specified TopicSession. This constructor is package
	 * scoped so that clients are forced to only create instances of
	 * this class through calls to JMSTopicMethodInvocationRouter.createMethodInvocationSender().
	 */
	JMSTopicMethodInvocationSender(TopicSession session, boolean closeSessionOnClose) throws JMSException {

		// Each sender owns a temporary topic that acts as its target destination and also carries
		// the return events.
		super(session.createTemporaryTopic(), closeSessionOnClose);

		Topic topic = (Topic)getTargetDestination();
		session_ = session;
		// The subscriber listens on the sender's own topic, so replies addressed to it reach this
		// sender.
		subscriber_ = session_.createSubscriber(topic);
		subscriber_.setMessageListener(this);
		// sendInvocationEvent always names its target, so the publisher is unidentified (null
		// topic); the ES provider needs a topic, which is the sender's own.
		publisher_ = session_.createPublisher(isJMSProviderES_ ? topic : null);
	}

	/**
	 * Close this JMSMethodInvocationSender, then close the subscriber
	 * and publisher.
	 * If the "close session with sender" flag is asserted,
	 * close the associated TopicSession.
	 */
	public final synchronized void close() throws JMSException {
		// The superclass closes first, before the subscriber and publisher it may rely on are
		// closed.
		super.close();
		subscriber_.close();
		publisher_.close();
		// The session is closed only when created for this sender, as in
		// createMethodInvocationSender(TopicConnection).
		if (closeSessionOnClose_)
			session_.close();
	}

	/**
	 * Send the invocation event through the publisher managed
	 * by this sender.  Unless the provider is ES, the event is
	 * sent as an ObjectMessage.
	 */
	protected final void sendInvocationEvent(JMSMethodInvocationEvent event, Destination target) throws JMSException {
		Topic topic = (Topic)target;
		if (isJMSProviderES_) {
			publisher_.publish(topic, event);
		} else {
			// Providers other than ES need the event wrapped in an ObjectMessage, so it must be
			// Serializable.
			publisher_.publish(topic, session_.createObjectMessage(event));
		}
	}

	// subscriber used to receive the return event messages
	private TopicSubscriber subscriber_;
	// publisher used to send the invocation event messages to the target destination
	private TopicPublisher publisher_;
	private TopicSession session_;

} // end of JMSTopicMethodInvocationSender
