/*
 * Base for provider-specific receivers that run incoming invocation events on one target object.
 * onMessage takes the event either straight from the message, for an event-service topic, or from
 * an ObjectMessage payload, then invokes it on the target. If the sender asked for a reply, the
 * result or the caught throwable is passed to the subclass's dispatchReply, and subclasses also
 * supply close.
 */
package com.zalrizo.jms.methodinvoke;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.util.GlobalSystem;

import java.lang.reflect.InvocationTargetException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * A method invocation receiver specific to a particular JMS implementation.<br>
 * Receivers are registered with a {@link JMSMethodInvocationRouter}
 * and used to handle method invocation events by invoking them upon
 * the associated user registered object.<br>
 *
 */
public abstract class JMSMethodInvocationReceiver implements MessageListener {
	protected boolean closeSessionOnClose_;
	/** Flag indicates if ES used */
	protected boolean isJMSProviderES_;
	private JMSObjectReference reference;
	private Object target;

	protected JMSMethodInvocationReceiver(Object target, Destination dest,
			boolean closeSessionOnClose) {
		// The delivery format is fixed once from the destination type and decides how onMessage
		// extracts the event.
		isJMSProviderES_ = (dest instanceof ESTopic);
		reference = new JMSObjectReference(dest);
		closeSessionOnClose_ = closeSessionOnClose;
		this.target = target;
	}

	@Override
	public final void onMessage(Message messageInput) {
		try {
			JMSMethodInvocationEvent invocationEvent = null;
			if (isJMSProviderES_) {
				// On an event-service topic the message itself is the event; otherwise the event
				// is the payload of an ObjectMessage.
				invocationEvent = (JMSMethodInvocationEvent) messageInput;
			} else {
				invocationEvent = (JMSMethodInvocationEvent) ((ObjectMessage) messageInput).getObject();
			}
			Object returnValue = null;
			try {
				returnValue = invocationEvent.getMethodInvocation().invoke(target);
			} catch (NoSuchMethodException e) {
				GlobalSystem.getLogFacility().error().write(e);
				returnValue = e;
			} catch (InvocationTargetException e) {
				GlobalSystem.getLogFacility().error().write(e);
				returnValue = e;
			} catch (IllegalAccessException e) {
				GlobalSystem.getLogFacility().error().write(e);
				returnValue = e;
			} catch (Throwable e) {
				// Any throwable is logged and returned as the result, so a caller waiting for a
				// reply receives the failure.
				GlobalSystem.getLogFacility().error().write(e);
				returnValue = e;
			}
			// If the sender wants a reply, send it
			if (null != invocationEvent.getReplyToReference()) {
				// The reply wraps the original event together with the return value and goes to
				// the destination named in the reply reference.
				dispatchReply(new JMSReturnResultEvent(invocationEvent, returnValue), invocationEvent.getReplyToReference().getDestination());
			}
		} catch (JMSException e) {
			// Only JMSException is caught at this level, for example from reading the
			// ObjectMessage payload or from dispatchReply.
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	protected abstract void close() throws JMSException;
    protected abstract void dispatchReply(JMSReturnResultEvent result, Destination replyTo) throws JMSException;
    protected final JMSObjectReference getReference() {
        return reference;
    }

}
