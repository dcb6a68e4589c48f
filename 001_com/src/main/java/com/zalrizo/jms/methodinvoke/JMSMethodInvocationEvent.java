/*
 * Wraps a method invocation together with an optional reply-to reference as an event that can be
 * sent over JMS. The reply reference is written after a boolean presence flag, so a reply is
 * requested only when that flag is true.
 */
package com.zalrizo.jms.methodinvoke;

import com.zalrizo.eventsrvc.event.ESEventBase;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Event sent over the network with JMS to invoke some method in remote system
 *
 */
public final class JMSMethodInvocationEvent extends ESEventBase {
    private JMSMethodInvocation invocation;
    private JMSObjectReference replyToReference;

    public JMSMethodInvocationEvent() {
        super();
    }

    JMSMethodInvocationEvent(JMSMethodInvocation invocation) {
        this(invocation,null);
    }

    JMSMethodInvocationEvent(JMSMethodInvocation invocation, JMSObjectReference replyTo) {
        super();
        this.invocation = invocation;
        replyToReference = replyTo;
    }

    final JMSMethodInvocation getMethodInvocation() {
        return invocation;
    }

    final JMSObjectReference getReplyToReference() {
        return replyToReference;
    }

	@Override
	public final void writeExternal( ObjectOutput out ) throws IOException {
		invocation.writeExternal(out);
		// The flag lets the reader know whether a reference follows; when it is false,
		// replyToReference stays null and no reply is sent.
		out.writeBoolean( null != replyToReference);
		if ( null !=replyToReference){
			replyToReference.writeExternal( out);
		}
		
	}
	@Override
	public final void readExternal( ObjectInput in,	StringBuilder sb) throws IOException, ClassNotFoundException {
		// The invocation is read first because writeExternal writes it first.
		invocation = new JMSMethodInvocation();
		invocation.readExternal( in,sb);
		if ( in.readBoolean()){
			replyToReference = new JMSObjectReference();
			replyToReference.readExternal( in, sb);
		}
	}
}
