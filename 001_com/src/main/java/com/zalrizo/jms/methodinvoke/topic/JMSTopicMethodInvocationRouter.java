package com.zalrizo.jms.methodinvoke.topic;

import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.methodinvoke.JMSMethodInvocationRouter;
import com.zalrizo.jms.methodinvoke.JMSMethodInvocationSender;
import com.zalrizo.jms.methodinvoke.JMSObjectReference;
import com.zalrizo.util.GlobalSystem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * A router for sending and receiving method invocation events using temporary
 * JMS Topics as the destination.
 */
public final class JMSTopicMethodInvocationRouter extends JMSMethodInvocationRouter {

	/**
	 * Construct a JMSMethodInvocationRouter using the topic connection obtained
	 * from GlobalSystem.
	 */
	public JMSTopicMethodInvocationRouter() throws JMSException {
		// The no-argument form takes its connection from GlobalSystem; the default sessions are
		// still created here, so close() closes them.
		this(GlobalSystem.getTopicConnection());
	}

	/**
	 * Construct a JMSMethodInvocationRouter using the specified topic connection.
	 */
	public JMSTopicMethodInvocationRouter(TopicConnection topicConnection) throws JMSException {

		// Separate sessions are created for sending and receiving messages.
		this(createSession(topicConnection), createSession(topicConnection));

		// Recording the connection marks both default sessions as created here; close() tests this
		// field to decide whether to close them.
		defaultConnection_ = topicConnection;
	}

	/**
	 * Construct a router using the specified TopicSession for use
	 * in both sending and receiving messages.
	 */
	public JMSTopicMethodInvocationRouter(TopicSession session) throws JMSException {
		// A single session serves both sending and receiving, so both defaults refer to the same
		// object.
		this(session, session);
	}

	/**
	 * Construct a router using the specified TopicSessions for sending
	 * and receiving messages.
	 */
	public JMSTopicMethodInvocationRouter(TopicSession sender, TopicSession receiver) throws JMSException {
		// Sessions passed in directly leave defaultConnection_ null, so close() leaves them to the
		// caller.
		defaultSenderSession_ = sender;
		defaultReceiverSession_ = receiver;
	}

	/**
	 * Factory method for creating a JMSTopicMethodInvocationSender
	 * using the default TopicSession passed on the constructor.
	 */
	public final JMSMethodInvocationSender createMethodInvocationSender() throws JMSException {
		// False keeps the shared default session open when the sender closes.
		return new JMSTopicMethodInvocationSender(defaultSenderSession_, false);
	}

	/**
	 * Factory method for creating a JMSTopicMethodInvocationSender
	 * using the specified TopicSession.
	 */
	public final JMSTopicMethodInvocationSender createMethodInvocationSender(TopicSession session)
		throws JMSException {
		return new JMSTopicMethodInvocationSender(session, false);
	}

	/**
	 * Factory method for creating a JMSTopicMethodInvocationSender
	 * using the specified TopicConnection.
	 * This method will create a TopicSession from this connection to be exclusively
	 * used by the new sender.
	 */
	public final JMSTopicMethodInvocationSender createMethodInvocationSender(TopicConnection topicConnection)
		throws JMSException {
		// The session is created solely for this sender, so true lets the sender close it.
		return new JMSTopicMethodInvocationSender(createSession(topicConnection), true);
	}

	/**
	 * Register the given object using the default TopicSession
	 * passed on the constructor to receive reply messages.
	 * This is parallel to rmi Naming.bind() with the notable
	 * difference that the object is given the generated topic name without having
	 * to specifically name the object.
	 */
	public final synchronized JMSObjectReference register(Object object) throws JMSException {
		// Synchronized so registrations made concurrently on one router are added one at a time
		// through registerReceiver.
		return registerReceiver(createReceiver(object, defaultReceiverSession_, false));
	}

	/**
	 * Register the given object using the specified TopicSession
	 * to receiver reply messages.  This is parallel to rmi Naming.bind().
	 */
	public final synchronized JMSObjectReference register(Object object, TopicSession receiver) throws JMSException {
		return registerReceiver(createReceiver(object, receiver, false));
	}

	/**
	 * Register the given object by creating a session based on the
	 * specified TopicConnnection to receive reply messages.
	 * This is parallel to rmi Naming.bind().
	 */
	public final synchronized JMSObjectReference register(Object object, TopicConnection topicConnection)
		throws JMSException {
		// True hands ownership of the newly created session to the receiver, which closes it on
		// its own close.
		return registerReceiver(createReceiver(object, createSession(topicConnection), true));
	}

	/**
	 * Register the given object using the default TopicSession passed in the
	 * constructor to receive reply messages.  This is parallel to rmi
	 * Naming.bind() with the difference that the receiver listens on
	 * the given topic.
	 */
	public final synchronized JMSObjectReference register(Object object, Topic topic) throws JMSException {
		// Unlike register(Object), the receiver subscribes to the supplied topic instead of a
		// temporary one, so several receivers may share a well-known topic.
		return registerReceiver(createTopicReceiver(object, defaultReceiverSession_, false, topic));
	}

	/**
	 * Register the given object using the specified TopicSession
	 * to receive reply messages.  This is parallel to rmi Naming.bind()
	 * with the difference that the receiver listens on the given topic.
	 */
	public final synchronized JMSObjectReference register(Object object, TopicSession receiver, Topic topic)
		throws JMSException {
		return registerReceiver(createTopicReceiver(object, receiver, false, topic));
	}

	/**
	 * Register the given object by creating a session based on the
	 * specified TopicConnnection to receive reply messages.
	 * This is parallel to rmi Naming.bind() with the difference
	 * that the receiver listens on the given topic.
	 */
	public final synchronized JMSObjectReference register(Object object, TopicConnection topicConnection, Topic topic)
		throws JMSException {
		return registerReceiver(createTopicReceiver(object, createSession(topicConnection), true, topic));

	}

	/**
	 * Close any outstanding receivers then close the default sender and receiver
	 * sessions if a TopicConnection was passed to the constructor, which created them.
	 */
	public final synchronized void close() throws JMSException {
		// Outstanding receivers close first, while the sessions they may be using are still open.
		super.close();
		// A null connection means the sessions came from the caller through a session constructor;
		// only the sessions created here are closed.
		if (null != defaultConnection_) {
			defaultSenderSession_.close();
			defaultReceiverSession_.close();
		}
	}

	/**
	 * Non-transacted, auto-acknowledged session; ES sessions additionally receive a time-stamped
	 * client id before use.
	 */
	private static final TopicSession createSession(TopicConnection topicConnection) throws JMSException {
		TopicSession ts = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		// if using ES initialize the ESSession with a time-stamped client id
		if (ts instanceof ESSession) {
			String clientID;

			// The shared static formatter, buffer and date are not thread-safe, so every use is
			// serialized on the class lock.
			synchronized (JMSTopicMethodInvocationRouter.class) {
				// Lazily built on first use; Date_ serves as the sign that all three statics are
				// ready.
				if (null == Date_) {
					DateFormat_ = new SimpleDateFormat("HH:mm:ss.SSS z MM-dd-yyyy");
					DateFormat_.setTimeZone(GlobalSystem.getLocalTimeZone());
					Buffer_ = new StringBuilder();
					Date_ = new Date(0L);
				}
				Date_.setTime(System.currentTimeMillis());
				// Buffer_ is cleared before each use, so each id holds only its own time stamp.
				Buffer_.setLength(0);
				Buffer_.append("JMSTopicMethodInvocationRouter session ").append(DateFormat_.format(Date_));
				clientID = Buffer_.toString();
			}

			((ESSession)ts).initialize(clientID);
		}
		return ts;
	}

	/**
	 * Receivers made here listen on a temporary topic of their own.
	 */
	private static final JMSTopicMethodInvocationReceiver createReceiver(
		Object object,
		TopicSession receiver,
		boolean closeSessionOnClose) throws JMSException {
		return new JMSTopicMethodInvocationReceiver(object, receiver, closeSessionOnClose);
	}

	/**
	 * A null topic behaves like createReceiver and falls back to a temporary topic.
	 */
	private static final JMSTopicMethodInvocationReceiver createTopicReceiver(
		Object object,
		TopicSession receiver,
		boolean closeSessionOnClose,
		Topic topic) throws JMSException {
		return new JMSTopicMethodInvocationReceiver(object, receiver, closeSessionOnClose, topic);
	}

	// the TopicConnection passed to the constructor (if any)
	protected TopicConnection defaultConnection_;
	// default TopicSession used for all sending of messages
	protected TopicSession defaultSenderSession_;
	// default TopicSession used when registering an object to receive reply messages
	protected TopicSession defaultReceiverSession_;
	// used for appending ones time stamp to the generated ES session clientID
	protected static StringBuilder Buffer_;
	/**
	 * Shared by every router instance and guarded by the class lock in createSession.
	 */
	protected static DateFormat DateFormat_;
	protected static Date Date_;

} // end of JMSTopicMethodInvocationRouter
