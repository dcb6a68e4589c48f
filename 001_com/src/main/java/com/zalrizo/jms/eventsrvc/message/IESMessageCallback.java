/*
 * Callback told which message has finished being dispatched.
 */
package com.zalrizo.jms.eventsrvc.message;

import javax.jms.Message;

public interface IESMessageCallback {
	public abstract void onDispatchCompleted(Message message);
}
