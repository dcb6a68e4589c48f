package com.zalrizo.jms.eventsrvc;

import com.zalrizo.eventsrvc.IESBinAssigner;

import javax.jms.JMSException;

/**
 * Extends the base assigner interface to have a close method which is called when the session goes
 * away to allow for resource cleanup. This extension is only needed when the bin assigner needs to
 * stop one or more threads. In that case, the thread(s) should be marked as a daemon thread so
 * it(they) won't prevent JVM exiting. And then they should be stopped when close is called so that
 * pages of memory held by the JVM for thread stacks can be reclaimed.
 */
public interface IESSessionBinAssigner extends IESBinAssigner {
	
	/**
	 * Initializes this assigner for the given session.
	 */
	void initialize(ESSession session) throws JMSException;
	
	/** Called at session close. */
	@Override
	void close();
	
}
