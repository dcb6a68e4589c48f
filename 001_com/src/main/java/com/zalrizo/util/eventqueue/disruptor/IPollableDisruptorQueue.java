/*
 * Accepts posted data and later delivers a bounded number of queued events.
 */
package com.zalrizo.util.eventqueue.disruptor;

public interface IPollableDisruptorQueue<DataToPost>{
	void post( DataToPost data, Object dataSource );

	void dispatchEvents( int numberOfEventsToDispatch );
}
