package com.zalrizo.jms.methodinvoke;

import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;

/**
 * The class for registering target objects with the
 * JMS method invocation mechanism for receiving
 * method invocation events and creating senders with some concrete Jms implementation
 *
 *
 */
public abstract class JMSMethodInvocationRouter {
    /** 1:1 mapping between object references and receivers */
    private Map receivers = new HashMap();

    protected JMSMethodInvocationRouter() {

    }
    /** Supposed for creating sender and to be used for sending event to this system */
    public abstract JMSMethodInvocationSender createMethodInvocationSender() throws JMSException;

    /** Register the specified target object and return a JMSObjectReference to it */
    public abstract JMSObjectReference register(Object target) throws JMSException;

    /**
     * An unknown reference is ignored. A found receiver is removed before it is closed.
     */
    public synchronized void unregister(JMSObjectReference obj) throws JMSException {
        JMSMethodInvocationReceiver receiver =
                (JMSMethodInvocationReceiver) receivers.remove(obj);
        if (null != receiver) {
            receiver.close();
        }
    }

    /** Close registered method invocation receivers */
    public synchronized void close() throws JMSException {
        Iterator it = receivers.values().iterator();
        while(it.hasNext()) {
            JMSMethodInvocationReceiver receiver = (JMSMethodInvocationReceiver) it.next();
            receiver.close();
        }
        receivers.clear();
    }

    /** Default implementation of correct method invocation receiver registration
     */
    protected final JMSObjectReference registerReceiver(JMSMethodInvocationReceiver receiver)
            throws JMSException {

        // put returns any receiver already stored under the same reference. That receiver is
        // closed after it has been replaced.
        JMSMethodInvocationReceiver existing=
                (JMSMethodInvocationReceiver) receivers.put(receiver.getReference(), receiver);
        // Warn if someone is overwiting a receiver from an existing JMSObjectReference.
        // This could be 'admissable' if the previous receiver has already been
        // closed, but is more likely an application error
        if (null != existing) {
            GlobalSystem.getLogFacility().warning().write(
                getClass().getName(), " is overwriting a receiver with reference: "+receiver.getReference());
            existing.close();
        }
        return receiver.getReference();
    }
}
